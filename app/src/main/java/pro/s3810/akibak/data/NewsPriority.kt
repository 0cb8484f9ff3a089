/*
 * Maps a wire priority string to its enum; any unknown string falls back to Normal, which has a
 * blank label.
 */
package pro.s3810.akibak.data

/** priority — urgent は一覧の先頭。 */
enum class NewsPriority(val wire: String, val label: String) {
    Urgent("urgent", "緊急"),
    Important("important", "重要"),
    Normal("normal", "");

    companion object { fun of(s: String) = entries.firstOrNull { it.wire == s } ?: Normal }
}
