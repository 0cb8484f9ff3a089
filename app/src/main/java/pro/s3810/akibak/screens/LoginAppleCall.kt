package pro.s3810.akibak.screens

import pro.s3810.akibak.data.AccountSync
import pro.s3810.akibak.data.LoginOutcome

/** ログイン（Apple） */
class LoginAppleCall(private val sync: AccountSync) {
    /**
     * Passes the outcome back unchanged. This call sets no message.
     */
    suspend operator fun invoke(): LoginOutcome = sync.loginApple()
}
