/*
 * Names a target by category, role and name.
 */
package pro.s3810.android.akibak.iro

data class Target(val cat: String, val role: String, val name: String) {
    /**
     * Ignores cat, so Target("a","r","n") and Target("b","r","n") both give key "r|n".
     */
    val key: String get() = "$role|$name"
}
