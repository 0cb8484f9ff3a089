package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.platform.Permission
import pro.s3810.akibak.platform.rememberPermissionRequester
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.C
import pro.s3810.akibak.ui.GroupLabel
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.TierDiagram
import pro.s3810.akibak.ui.Type

@Composable
fun SettingsPageScreen(key: String, onBack: () -> Unit, openPage: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        // Licenses is reached from the "other" page, so its back label shows that deeper path.
        AppBar(
            title = pageTitle(key),
            back = if (key == "licenses") "設定 › そのほか" else "設定",
            onBack = onBack,
        )
        // Any key not listed here opens the developer menu.
        when (key) {
            "account" -> AccountSection()
            "notify" -> NotifyPage(openPage)
            "region" -> RegionPage()
            "calendar" -> CalendarPage()
            "time" -> TimePage(openPage)
            "other" -> OtherPage(openPage, onBack)
            "stats" -> StatsPage()
            "licenses" -> LicensesPage()
            else -> DevMenu(onBack)
        }
        // Bottom space clears the navigation bar so the last row can scroll fully into view.
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
}

/**
 * 通知ページ（通知の受け取りと種類ごとの設定）。
 */
@Composable
private fun NotifyPage(onOpenPage: (String) -> Unit) {
    val store = koinInject<AppStore>()
    // Collection pauses while the screen is below the started lifecycle state.
    val prefs = store.state.collectAsStateWithLifecycle()
    // OS の通知権限を要求し、許可結果を notify に反映する。
    val requestNotifPermission = rememberPermissionRequester(Permission.Notifications) { granted ->
        store.edit { it.copy(notify = granted) }
    }
    SettingGroup {
        // Turning on outside demo goes through the OS permission request, and notify follows the
        // granted result; turning off, or any change in demo, is written straight to the store.
        SRow("通知を受け取る", "朝や前日にまとめて送ります。何通も送らないよ", AkIcons.bell,
            on = notifyPrefs(prefs).notify,
            onClick = { turningOn ->
            if (turningOn && !notifyPrefs(prefs).demo) requestNotifPermission()      // 実機でONは権限ダイアログ経由
            else store.edit { it.copy(notify = turningOn) }                         // OFF・デモは即反映
        })
    }
    // With notify off the page stops after this note, so none of the per-type groups are shown.
    if (!notifyPrefs(prefs).notify) { Note("オフのあいだは、推しの新着・締切・運営からのお知らせの通知を送りません（メンテナンスなど大事なお知らせはアプリの中に出ます）。"); return }
    GroupLabel("予定と締切")
    SettingGroup { deadlineGroup(store, prefs, this) }
    GroupLabel("推しの新着"); TierDiagram(); Note("推しの段階で、知らせる量と速さが変わるよ（推しのタブのハートで選べるよ）。")
    SettingGroup { oshiStartGroup(store, onOpenPage, prefs, this) }
    GroupLabel("推しの配信の開始")
    SettingGroup { Text("入ったお気に入りの配信者が配信を始めたらお知らせします。自分の設定で決めるから、ほかの人には関係ないよ。", fontSize = Type.smallPt, color = C.dim) }
    GroupLabel("運営から")
    SettingGroup { operatorGroup(store, prefs, this) }
}

// =================================================================================
// 共通パーツ
// =================================================================================

private fun pageTitle(key: String) = when (key) {
    "account" -> "アカウント"; "notify" -> "通知"; "region" -> "よく行く地域"; "calendar" -> "カレンダーの取り込み"
    "time" -> "通知してよい時間"; "other" -> "そのほか"; "stats" -> "利用状況の統計"; "licenses" -> "ライセンス"; else -> "開発者メニュー"
}

private fun devTapCount(state: MutableIntState) = state.intValue

// 7 回タップで開発者メニューを開放する。
private fun countDevTap(store: AppStore, state: MutableIntState, prefs: State<Prefs>) {
    setDevTapCount(state, devTapCount(state) + 1)
    // Unlocks on the 7th tap; once devMenu is true, further taps no longer edit the store, though
    // the count keeps rising.
    if (devTapCount(state) >= 7 && !settingsPrefs(prefs).devMenu) store.edit { it.copy(devMenu = true) }
}
