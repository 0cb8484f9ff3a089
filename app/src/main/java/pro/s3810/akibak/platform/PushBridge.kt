package pro.s3810.akibak.platform

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One-way bridge for push-notification state: device tokens and
 * "open this screen" signals are written here and collected by the app.
 */
object PushBridge {
    private val _token = MutableStateFlow<String?>(null)
    /** Latest push token. */
    val token: StateFlow<String?> = _token.asStateFlow()

    private val _open = MutableStateFlow<PushOpen?>(null)
    /** A pending "navigate to this screen" request from a notification. */
    val open: StateFlow<PushOpen?> = _open.asStateFlow()

    /**
     * Blank tokens are ignored, so the last usable token stays published.
     */
    fun onToken(token: String) { if (token.isNotBlank()) _token.value = token }

    fun onOpen(
        screen: String?,
        event: String?,
        agency: String?,
        talent: String?,
        newsId: String?,
        work: String?,
        url: String?,
    ) {
        // Extras without a screen have no destination and are dropped.
        if (screen.isNullOrBlank()) return
        // Replaces any unconsumed request; an equal PushOpen is not re-emitted until consumeOpen
        // clears it.
        _open.value = PushOpen(
            screen,
            event.nullIfBlank(),
            agency.nullIfBlank(),
            talent.nullIfBlank(),
            newsId.nullIfBlank(),
            work.nullIfBlank(),
            url.nullIfBlank(),
        )
    }

    // Blank extras are treated as absent.
    private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }

    /** Drop the pending navigation once it has been handled. */
    fun consumeOpen() { _open.value = null }
}
