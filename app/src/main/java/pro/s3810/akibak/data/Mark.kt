/*
 * Defines the two marks, Go and Kini, that can tag an event.
 */
package pro.s3810.akibak.data

/** イベントにつけるマーク。 */
enum class Mark {
    Go,
    Kini,
}
