package pro.s3810.akibak.screens

import pro.s3810.akibak.data.AccountSync
import pro.s3810.akibak.data.LoginOutcome

/** ログイン（Google） */
class LoginGoogleCall(private val sync: AccountSync) {
    /**
     * Passes the outcome back unchanged. This call sets no message.
     */
    suspend operator fun invoke(): LoginOutcome = sync.loginGoogle()
}
