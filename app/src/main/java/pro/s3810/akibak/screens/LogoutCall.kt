package pro.s3810.akibak.screens

import androidx.compose.runtime.MutableState
import pro.s3810.akibak.data.AccountSync

/** ログアウト */
class LogoutCall(
    private val sync: AccountSync,
    private val message: MutableState<String?>,
) {
    suspend operator fun invoke() {
        sync.logout()
        // Set after logout returns. If logout throws, the message stays unchanged.
        message.value = "ログアウトしたよ。この端末の推しと設定はそのまま残るよ"
    }
}
