/*
 * Holds one of three login results: success with counts, cancellation, or failure.
 */
package pro.s3810.akibak.data

/** ログインの結果（取込件数・同期の有無）。 */
sealed interface LoginOutcome {
    data class Ok(val imported: Int, val synced: Boolean) : LoginOutcome

    data object Cancelled : LoginOutcome

    data class Failed(val message: String) : LoginOutcome
}
