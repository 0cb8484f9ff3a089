package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Gender
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.newStatsId
import pro.s3810.akibak.platform.DeviceCal
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.MiniSelect
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SettingGroup

/** 端末カレンダーの一覧行。 */
@Composable
private fun ColumnScope.CalendarRows(list: List<DeviceCal>, store: AppStore, state: State<Prefs>) {
    list.forEachIndexed { i, cal ->
        if (i > 0) RowLine()
        // Keyed on store and cal so each row keeps the same toggle callback across recompositions
        // and only gets a new one when the calendar or store changes.
        val toggle = remember(store, cal) { { v: Boolean -> store.edit { p -> p.toggleCalendar(cal, v) } } }
        SRow(
            label = cal.title,
            note = cal.account.takeIf { it.isNotBlank() },
            toggle = state.value.calendarIds.contains(cal.id),
            onToggle = toggle,
        )
    }
}

/** 取り込むカレンダーの ON/OFF を切り替えた新しい設定値を返す。 */
private fun Prefs.toggleCalendar(cal: DeviceCal, on: Boolean): Prefs =
    copy(calendarIds = if (on) calendarIds + cal.id else calendarIds - cal.id)

@Composable
private fun StatsPage() {
    val store = koinInject<AppStore>()
    // Collection pauses while the lifecycle is below STARTED.
    val state by store.state.collectAsStateWithLifecycle()

    SettingGroup {
        SRow(
            label = "統計に協力する",
            icon = AkIcons.Chart,
            note = "地域・推し・性別を名前なしで集計して、推しランキングなどに使うよ。名前・メール・位置・カレンダーの中身は送らないよ",
            toggle = state.stats,
            onToggle = { v -> store.edit { it.copy(stats = v) } },
        )
        RowLine()
        SRow(label = "性別（任意）")
        // Options are built from Gender.entries and the index is the ordinal, so the labels and
        // the selected value stay aligned only while both come from the same entries list.
        MiniSelect(
            options = Gender.entries.map { it.label },
            index = state.gender.ordinal,
            onChange = { i -> store.edit { it.copy(gender = Gender.entries[i]) } },
        )
    }
    // Clearing statsSentAt together with the ID keeps the previous send time from carrying over to
    // the new ID.
    PillButton(
        text = "統計用の ID を作り直す",
        icon = AkIcons.Refresh,
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        onClick = { store.edit { it.copy(statsId = newStatsId(), statsSentAt = 0L) } },
    )
    Note("ID はランダムな値で、作り直すと前の集計とつながらなくなるよ。")
}

/** ほかの設定画面。チュートリアルの再表示と、運営者情報・プライバシーポリシー・ライセンスへの案内。 */
@Composable
private fun OtherPage(openPage: (String) -> Unit, onBack: () -> Unit) {
    val store = koinInject<AppStore>()
    val uriHandler = LocalUriHandler.current
    SettingGroup {
        // The tutorial is restarted before leaving this page.
        SRow(
            label = "はじめの案内をもう一度見る",
            icon = AkIcons.Info,
            onClick = { store.restartTutorial(); onBack() },
        )
        RowLine()
        SRow(
            label = "運営者情報（サンプル制作所）",
            icon = AkIcons.User,
            trailing = { SRowArrow() },
            onClick = { uriHandler.openUri("https://app-site.example/about") },
        )
        RowLine()
        SRow(
            label = "プライバシーポリシー",
            icon = AkIcons.Shield,
            trailing = { SRowArrow() },
            onClick = { uriHandler.openUri("https://studio.example/privacy-policy/app") },
        )
        RowLine()
        // Licenses open as an in-app page through openPage; the other entries open external links.
        SRow(
            label = "ライセンス",
            note = "このアプリで使っている書体・ライブラリ",
            icon = AkIcons.Doc,
            onClick = { openPage("licenses") },
        )
    }
}
