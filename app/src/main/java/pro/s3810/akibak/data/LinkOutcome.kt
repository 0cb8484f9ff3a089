/*
 * Result of linking or unlinking a login method; Ok and Failed carry display text.
 */
package pro.s3810.akibak.data

/** ログイン方法をつなぐ・外す結果（文面はそのまま表示する）。 */
sealed interface LinkOutcome {
    data class Ok(val message: String) : LinkOutcome

    /** やめた時は何も表示しない。 */
    data object Cancelled : LinkOutcome

    data class Failed(val message: String) : LinkOutcome
}
