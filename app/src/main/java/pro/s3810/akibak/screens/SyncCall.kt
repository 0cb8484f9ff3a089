package pro.s3810.akibak.screens

import androidx.compose.runtime.MutableState
import pro.s3810.akibak.data.AccountSync

/** 同期する */
class SyncCall(
    private val sync: AccountSync,
    private val message: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Any non-null result counts as success. Only null shows the retry message.
        val ok = sync.sync()
        message.value =
            if (ok != null) {
                "そろえたよ"
            } else {
                "そろえられなかったよ。あとでもう一度ためしてね"
            }
    }
}
