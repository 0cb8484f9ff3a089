/*
 * Routes a pending notification-open request to its screen and then clears it. The screen string
 * picks the branch. Most branches call toMain before they switch the tab or navigate. Branches
 * that navigate need their ids to be present.
 */
package pro.s3810.akibak

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavHostController

import pro.s3810.akibak.api.AsmrWork
import pro.s3810.akibak.platform.PushBridge
import pro.s3810.akibak.platform.PushOpen

/** 通知タップで渡された画面指定に従って遷移し、処理後にその指定を消費する。 */
internal fun handlePushOpen(
    toMain: () -> Unit,
    nav: NavHostController,
    opened: State<PushOpen?>,
    tab: MutableIntState,
    uri: UriHandler,
) {
    // When nothing is pending, return without consuming anything.
    val o = opened.value ?: return
    when (o.screen) {
        "event" -> o.event?.let { toMain(); nav.navigate(EventRoute(it)) }
        "talent" -> if (o.agency != null && o.talent != null) {
            toMain(); nav.navigate(TalentRoute(o.agency, o.talent))
        }
        "agency" -> o.agency?.let { toMain(); nav.navigate(AgencyRoute(it)) }
        "asmr" -> {
            // Only the work id and url carry over from the request, and the other fields stay
            // empty.
            val work = o.work?.let { AsmrWork(it, "", null, emptyList(), null, o.url) }
            // 作品ページがあれば外部で開き、なければ一覧タブへ
            if (work != null && work.moeUrl != "https://moe-site.example/asmr/") {
                // A failure to open the link is ignored, and the request is still consumed.
                runCatching { uri.openUri(work.moeUrl) }
            } else {
                toMain(); tab.intValue = 2
            }
        }
        "iro" -> if (Extras.site != null) {
            toMain(); nav.navigate(ExtraRoute(o.url ?: ""))
        }
        "news" -> { toMain(); tab.intValue = 4; o.newsId?.let { nav.navigate(NewsDetailRoute(it)) } }
        "oshi" -> { toMain(); tab.intValue = 2 }
    }
    // This also runs for unmatched screens and missing ids, so each request is handled only once.
    PushBridge.consumeOpen()
}
