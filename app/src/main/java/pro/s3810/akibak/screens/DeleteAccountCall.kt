package pro.s3810.akibak.screens

import androidx.compose.runtime.MutableState
import pro.s3810.akibak.data.AccountSync

/** このアカウントを削除 */
class DeleteAccountCall(
    private val sync: AccountSync,
    private val message: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // A false result shows the retry message. An exception leaves the message unchanged.
        val deleted = sync.delete()
        message.value =
            if (deleted) {
                "アカウントを削除したよ"
            } else {
                "削除できなかったよ。通信を確かめて、もう一度ためしてね"
            }
    }
}
