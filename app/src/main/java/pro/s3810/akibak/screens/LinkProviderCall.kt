package pro.s3810.akibak.screens

import androidx.compose.runtime.MutableState
import pro.s3810.akibak.data.AccountSync
import pro.s3810.akibak.data.LinkOutcome

/** ログイン手段を連携する */
class LinkProviderCall(
    private val sync: AccountSync,
    private val prov: String,
    private val message: MutableState<String?>,
) {
    suspend operator fun invoke() {
        message.value =
            when (val res = sync.link(prov)) {
                // Cancelling sets the message to null, so an earlier message is cleared rather
                // than kept.
                LinkOutcome.Cancelled -> null
                is LinkOutcome.Ok -> res.message
                is LinkOutcome.Failed -> res.message
            }
    }
}
