/*
 * Lists five plain constants, Go through Mine, with no data or methods.
 */
package pro.s3810.akibak.ui

enum class Shape {
    Go,
    Kini,
    Deadline,
    Stream,
    Mine,
}
