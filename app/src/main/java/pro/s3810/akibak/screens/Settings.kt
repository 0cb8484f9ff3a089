/*
 * Builds the settings screen and its sub-pages in Compose, reading preferences from the injected
 * AppStore state flow and writing changes back through store.edit, editRemote, setDemo,
 * toggleRegion or restartTutorial. SettingsScreen shows summary rows, and tapping one calls
 * openPage with a page key. SettingsPageScreen maps that key to a page composable and falls back
 * to DevMenu for any key it does not list. Row builders take a State<Prefs> and read .value while
 * composing, so they recompose whenever the store emits. Notification hours are a 12-bit mask with
 * one bit per two-hour slot, rendered by slotsLabel, TimePage and SlotChip, and the developer menu
 * switches endpoints through suspend helpers that share a busy flag.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import pro.s3810.akibak.api.API_BASE
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.data.AccountStore
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.Gender
import pro.s3810.akibak.data.PREFS
import pro.s3810.akibak.data.PREF_GROUPS
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.Rush
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.data.source
import pro.s3810.akibak.data.newStatsId
import pro.s3810.akibak.data.prefCode
import pro.s3810.akibak.data.prefName
import pro.s3810.akibak.data.switchEndpoint
import pro.s3810.akibak.platform.DeviceCal
import pro.s3810.akibak.platform.DeviceCalendar
import pro.s3810.akibak.platform.Permission
import pro.s3810.akibak.platform.rememberPermissionRequester
import pro.s3810.akibak.resources.Res
import pro.s3810.akibak.ui.Ak
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.GroupLabel
import pro.s3810.akibak.ui.Hint
import pro.s3810.akibak.ui.MiniSelect
import pro.s3810.akibak.ui.Moe
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.OutMark
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.Seg
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.TierDiagram
import pro.s3810.akibak.ui.TierMark
import pro.s3810.akibak.ui.TileGrid
import pro.s3810.akibak.ui.Warn
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.dotStyle
import pro.s3810.akibak.ui.moe

/**
 * Credits shown on the licenses page as name-to-license pairs, rendered in list order by
 * libraryRows with a divider between entries.
 */
private val LIBRARIES: List<Pair<String, String>> = listOf(
    "Kotlin・kotlinx.coroutines・kotlinx.serialization・kotlinx-datetime（JetBrains）" to "Apache License 2.0",
    "Compose Multiplatform・Jetpack Compose・AndroidX（JetBrains・Google）" to "Apache License 2.0",
    "Ktor（JetBrains）" to "Apache License 2.0",
    "Koin（Kotzilla）" to "Apache License 2.0",
    "Coil（Coil Contributors）" to "Apache License 2.0",
    "Firebase Cloud Messaging（Google）" to "Apache License 2.0",
    "Credential Manager・Google ID（Google）" to "Apache License 2.0",
)

// 2時間ごと12枠のビットマスクを、連続した枠をまとめた「0〜6時・18〜24時」の形にする
fun slotsLabel(mask: Int): String {
    // An empty mask returns early, so the scan below never has to produce an empty range list.
    if (mask == 0) return "なし"
    // 4095 has all twelve low bits set, meaning every slot, so it gets a single word instead of
    // "0〜24時".
    if (mask == 4095) return "いつでも"
    val ranges = mutableListOf<Pair<Int, Int>>()
    var i = 0
    // Walks bits 0 to 11 and ignores higher bits. For example, with bits 0, 1, 2, 10 and 11 set,
    // the walk yields the pairs (0,6) and (20,24), which become "0〜6時・20〜24時".
    while (i < 12) {
        if ((mask shr i) and 1 == 1) {
            var end = i
            // end stops at the first cleared bit or at 12, so it is exclusive, and end * 2 is the
            // closing hour of the run.
            while (end < 12 && (mask shr end) and 1 == 1) end++
            ranges.add(i * 2 to end * 2)
            // Jumps past the run, because bit end is either cleared or out of range and needs no
            // recheck.
            i = end
        } else {
            i++
        }
    }
    // Runs that wrap past midnight stay separate: slots 22〜24 and 0〜2 print as two ranges.
    return ranges.joinToString("・") { (from, to) -> "$from〜${to}時" }
}

/**
 * Top-level settings list. It collects prefs and account sessions, and every tap other than the
 * back arrow is delegated to openPage with a page key.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, openPage: (String) -> Unit) {
    val store = koinInject<AppStore>()

    val deviceCal = rememberDeviceCalendar()
    // Keeps the State object, not only its value, because the row builders below take State<Prefs>
    // and read it themselves.
    val state = store.state.collectAsStateWithLifecycle()
    val prefs by state

    val accountStore = koinInject<AccountStore>()
    val sessions by accountStore.sessions.collectAsStateWithLifecycle()
    val source = prefs.source
    // Sessions are keyed by the current prefs source. A null session here selects the fallback
    // description on the account row.
    val session = sessions[source]

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        AppBar(
            title = "設定",
            onBack = onBack,
        )

        // ── デモ表示中の案内 ──（押下で開発者メニューを開く）
        if (prefs.demo) SettingGroup(Modifier.padding(bottom = 10.dp)) {
            // Tapping this row opens the dev page, where demo mode is switched off.
            SRow(
                title = "見本データを表示中",
                desc = "撮影用の架空のデータ。サーバーには何も送りません。開発者メニューで戻せます",
                icon = AkIcons.info,
                onClick = { openPage("dev") },
            )
        }

        // ── アカウント ──
        SettingGroup {
            SRow(
                title = "アカウント",
                desc = session?.let {
                    // Known provider ids map to display names and unknown ids pass through
                    // unchanged. An empty provider list joins to a blank string, which ifBlank
                    // turns into "—".
                    val methods = it.account.providers.joinToString("・") { p ->
                        when (p) {
                            "google" -> "Google"
                            "apple" -> "Apple"
                            else -> p
                        }
                    }.ifBlank { "—" }
                    "${methods} でログイン中・推しと設定を同期"
                } ?: "ログインは任意。ほかの端末と推しと設定をそろえる",
                icon = AkIcons.user,
                onClick = { openPage("account") },
            )
        }

        // Each group body is a ColumnScope builder, so the rows and dividers land directly in the
        // SettingGroup column.
        GroupLabel("お知らせ")
        SettingGroup { notifyRows(openPage, state) }

        GroupLabel("予定")
        SettingGroup { regionRows(openPage, deviceCal, state) }

        GroupLabel("このアプリ")
        SettingGroup { otherRows(openPage, state, store) }

        // Leaves room for the system navigation bar below the last group.
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
}

/** 設定サブページのキー */
object SettingsPage {
    /**
     * Page keys for the sub-pages. SettingsPageScreen and the openPage calls in this screen
     * compare and pass the same values as string literals.
     */
    const val NOTIFY = "notify"
    const val REGION = "region"
    const val CALENDAR = "calendar"
    const val TIME = "time"
    const val LICENSES = "licenses"
    const val DEV = "dev"
    const val STATS = "stats"
    const val ACCOUNT = "account"
    const val OTHER = "other"
}

// Row builders for the settings groups: notification, region, calendar,
// statistics and other rows.
@Composable
private fun ColumnScope.notifyRows(onAction: (String) -> Unit, state: State<Prefs>) {
    // Reading state.value here makes this row block recompose whenever prefs change.
    val p = state.value
    val notifyNote =
        if (p.notify) "推しの新着・締切・運営から" else "オフ"
    // The summary shows only whether notifications are on. The per-type switches live on the
    // notify page.
    SRow("通知", notifyNote, AkIcons.bell) { onAction("notify") }
    RowLine()
    // Shows the weekday and weekend masks through slotsLabel, matching the summary row on the
    // notify page.
    SRow(
        "通知してよい時間",
        "平日 ${slotsLabel(p.slotsWeekday)} ・ 土日 ${slotsLabel(p.slotsHoliday)}",
        AkIcons.clock
    ) { onAction("time") }
}

@Composable
private fun ColumnScope.regionRows(
    onAction: (String) -> Unit, calendar: DeviceCalendar, state: State<Prefs>
) {
    val p = state.value
    // Region codes become names through prefName, with online appended last. If nothing is chosen,
    // the joined string is blank and shows "えらんでいません".
    val region = buildList {
        addAll(p.regions.map { prefName(it) })
        if (p.includeOnline) add("オンライン")
    }.joinToString("・").ifBlank { "えらんでいません" }
    SRow("よく行く地域", region, AkIcons.pin) { onAction("region") }
    RowLine()
    // Branch order matters. A disabled pref shows off without asking the device, lost permission
    // also shows off even when the pref is still true, and an empty id set means every calendar.
    val calSub = when {
        !p.calendarImport -> "オフ"
        !calendar.hasAccess() -> "オフ"
        p.calendarIds.isEmpty() -> "すべてのカレンダーを重ねて表示"
        else -> "${p.calendarIds.size}件を重ねて表示"
    }
    SRow("カレンダーの取り込み", calSub, AkIcons.import) { onAction("calendar") }
}

@Composable
private fun ColumnScope.otherRows(
    onAction: (String) -> Unit, state: State<Prefs>, store: AppStore
) {
    val p = state.value
    // The summary text follows the stats flag only. The gender and id controls are on the stats
    // page.
    val statsNote = if (p.stats) "送る（名前なしで集計）" else "送らない"
    SRow("利用状況の統計", statsNote, AkIcons.chart) { onAction("stats") }
    RowLine()
    SRow(
        "そのほか",
        "はじめの案内・運営者情報・プライバシー・ライセンス",
        AkIcons.dots
    ) { onAction("other") }
    RowLine()
    // Counts taps on the version row.
    val tapCount = remember { mutableIntStateOf(0) }
    // The whole version row is the tap target for the unlock counter.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { countDevTap(store, tapCount, state) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text("バージョン", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ak.ink)
            Text(
                "サンプル.example アプリ 1.0.0（ビルド 11）", fontSize = 11.5.sp,
                color = ak.muted
            )
        }
    }
    // Shown only after unlock. The description prefixes a demo notice when demo is on and always
    // names the current endpoint label.
    if (p.devMenu) {
        RowLine()
        SRow(
            "開発者メニュー",
            "${if (p.demo) "見本データを表示中・" else ""}接続先：${Endpoint.of(p.endpoint).label}",
            AkIcons.wrench
        ) { onAction("dev") }
    }
}

/**
 * Hosts a single settings sub-page. The back label shows a deeper path for licenses, which is
 * opened from the other page.
 */
@Composable
fun SettingsPageScreen(key: String, onBack: () -> Unit, openPage: (String) -> Unit) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        AppBar(
            title = pageTitle(key),
            back = if (key == "licenses") "設定 › そのほか" else "設定",
            onBack = onBack,
        )
        // Any key not listed here, including "dev", opens DevMenu.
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
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
}

/**
 * 通知ページ（通知の受け取りと種類ごとの設定）。
 */
@Composable
private fun NotifyPage(onOpenPage: (String) -> Unit) {
    // Each page injects the store itself instead of receiving prefs from its caller.
    val store = koinInject<AppStore>()
    val prefs = store.state.collectAsStateWithLifecycle()
    // OS の通知権限を要求し、許可結果を notify に反映する。
    val requestNotifPermission = rememberPermissionRequester(Permission.Notifications) { granted ->
        store.edit { it.copy(notify = granted) }
    }
    SettingGroup {
        // When turning on outside demo mode, notify is written only by the permission callback,
        // with the granted result, so a refusal leaves it false.
        SRow("通知を受け取る", "朝や前日にまとめて送ります。何通も送らないよ", AkIcons.bell,
            on = prefs.value.notify,
            onChange = { turningOn ->
            if (turningOn && !prefs.value.demo) requestNotifPermission()      // 実機でONは権限ダイアログ経由
            else store.edit { it.copy(notify = turningOn) }                         // OFF・デモは即反映
        })
    }
    // While notifications are off, the early return hides every group below this note.
    if (!prefs.value.notify) { Note("オフのあいだは、推しの新着・締切・運営からのお知らせの通知を送りません（メンテナンスなど大事なお知らせはアプリの中に出ます）。"); return }
    GroupLabel("予定と締切")
    SettingGroup { notifyTimeRows(store, prefs) }
    // The tier diagram and note sit between the label and the push rows, explaining how tiers
    // change the amount and speed of notices.
    GroupLabel("推しの新着"); TierDiagram(); Note("推しの段階で、知らせる量と速さが変わるよ（推しのタブのハートで選べるよ）。")
    SettingGroup { notifyPushRows(store, prefs, onOpenPage) }
    GroupLabel("推しの配信の開始")
    // Passes a top-level content lambda, so this static block captures no state.
    SettingGroup(content = streamNoticeContent)
    GroupLabel("運営から")
    SettingGroup { newsRow(store, prefs) }
}

// =================================================================================
// 共通パーツ
// =================================================================================

private fun pageTitle(key: String) = when (key) {
    "account" -> "アカウント"; "notify" -> "通知"; "region" -> "よく行く地域"; "calendar" -> "カレンダーの取り込み"
    "time" -> "通知してよい時間"; "other" -> "そのほか"; "stats" -> "利用状況の統計"; "licenses" -> "ライセンス"; else -> "開発者メニュー"
}

// 7 回タップで開発者メニューを開放する。
private fun countDevTap(store: AppStore, state: MutableIntState, prefs: State<Prefs>) {
    // The counter keeps rising past 7. The edit runs only while devMenu is false, so later taps do
    // not write again. For example, the seventh tap makes the count 7 and unlocks the menu.
    state.intValue++
    if (state.intValue >= 7 && !prefs.value.devMenu) store.edit { it.copy(devMenu = true) }
}

@Composable
private fun ColumnScope.notifyTimeRows(store: AppStore, state: State<Prefs>) {
    val f = state.value
    // remember(store) keeps each onChange lambda the same across recompositions. The lambda edits
    // through the store's current prefs p, so it never writes stale values.
    SRow("行く・気になるの前日 20時", on = f.notifyDayBefore, onChange = remember(store) { { store.edit { p -> p.copy(notifyDayBefore = it) } } })
    RowLine()
    SRow("行く・気になるの当日 8時", on = f.notifyMorning, onChange = remember(store) { { store.edit { p -> p.copy(notifyMorning = it) } } })
    RowLine()
    SRow("締切の3日前と前日", "行く・気になる・推し", on = f.notifyDeadline,
        onChange = remember(store) { { store.edit { p -> p.copy(notifyDeadline = it) } } })
}

@Composable
private fun ColumnScope.notifyPushRows(store: AppStore, state: State<Prefs>, onSelect: (String) -> Unit) {
    SRow("ゆる推しのまとめ")
    // The yuruDaily flag maps to an option index: 0 is weekly on Saturday and 1 is daily.
    // Selecting index 1 stores true.
    MiniSelect(listOf("週1回（土曜）", "1日1回"), if (state.value.yuruDaily) 1 else 0,
        onSel = remember(store) { { i -> store.edit { p -> p.copy(yuruDaily = i == 1) } } })
    RowLine()
    SRow("時間外でもすぐ送る", "ゆる推しはまとめなので対象外だよ")
    // The option order follows Rush.entries, so the ordinal picks the selected option and
    // Rush.entries[i] maps the tap back to a value.
    MiniSelect(Rush.entries.map { it.label }, state.value.rush.ordinal,
        onSel = remember(store) { { i -> store.edit { p -> p.copy(rush = Rush.entries[i]) } } })
    RowLine()
    val slotsSummary = "平日 ${slotsLabel(state.value.slotsWeekday)} ・ 土日 ${slotsLabel(state.value.slotsHoliday)}"
    // Opens the time page through the caller's callback, keyed on onSelect so a new callback
    // replaces the remembered lambda.
    SRow("通知してよい時間", slotsSummary, onClick = remember(onSelect) { { onSelect("time") } })
    RowLine()
    SRow("ショート動画も知らせる", "推しの新着動画のうち、ショート動画も入れるよ",
        on = state.value.pushShorts,
        onChange = remember(store) { { store.edit { p -> p.copy(pushShorts = it) } } })
    RowLine()
    SRow("よく行く地域のものだけ", "オンライン・遠征の扱いは「よく行く地域」の設定に合わせるよ",
        on = state.value.pushNearOnly,
        onChange = remember(store) { { store.edit { p -> p.copy(pushNearOnly = it) } } })
}

@Composable
private fun ColumnScope.newsRow(store: AppStore, state: State<Prefs>) {
    // Only the optional news switch is here. The description says maintenance notices arrive
    // regardless of this setting.
    SRow("アップデート情報など", "メンテナンスなど重要なお知らせは、この設定にかかわらず届きます",
        on = state.value.news,
        onChange = remember(store) { { store.edit { p -> p.copy(news = it) } } })
}

@Composable
private fun TimePage(openPage: (String) -> Unit) {
    val store = koinInject<AppStore>()
    val state by store.state.collectAsStateWithLifecycle()
    // Tab 0 is weekdays and tab 1 is weekends. The selection is local UI state and is not saved in
    // prefs.
    val tab = remember { mutableIntStateOf(0) }
    Seg(listOf("平日", "土日"), tab.intValue) { tab.intValue = it }
    // The chips and the bar below both draw this one mask, which switches when the tab changes.
    val mask = if (tab.intValue == 0) state.slotsWeekday else state.slotsHoliday
    // Stores the new slot mask in the table of the selected tab
    val setMask = remember(store) {
        { v: Int -> store.edit { if (tab.intValue == 0) it.copy(slotsWeekday = v) else it.copy(slotsHoliday = v) } }
    }
    // Twelve chips in rows of four. setMask is remembered only on store but reads tab.intValue
    // when it is called, so a tap always writes to the tab currently shown.
    TileGrid((0..11).toList(), 4, 7.dp) { h, m -> SlotChip(h, mask, setMask, m) }

    // One cell per two hours, filled where the slot is on
    Row(Modifier.fillMaxWidth().padding(top = 12.dp).height(14.dp).clip(RoundedCornerShape(7.dp))
        .background(ak.line), horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
        // Bit h fills cell h, so the bar reads left to right from 0 to 24 hours in two-hour steps.
        for (h in 0..11) {
            // Uses the same bit test as SlotChip, just written with a shifted one instead of a
            // shifted mask.
            val on = (mask and (1 shl h)) != 0
            Box(Modifier.weight(1f).height(14.dp).background(if (on) moe else ak.moePale))
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        // Five labels spread with SpaceBetween, so they sit at the 0, 6, 12, 18 and 24 hour marks
        // under the twelve cells.
        listOf("0時", "6時", "12時", "18時", "24時").forEach { Text(it, color = ak.muted, fontSize = 10.sp) }
    }
    Hint(icon = AkIcons.clock,
        text = "時間外の新着は、次の枠のはじめにまとめて届きます。祝日は平日の表を使うよ。",
        modifier = Modifier.padding(top = 14.dp))
}

// --- 時間: 2時間ずつ 12マス ---
// 通知してよい時間の1マス（i 番目の2時間）。押すとビット i を反転した mask を onChange に渡す
@Composable
private fun SlotChip(i: Int, mask: Int, onChange: (Int) -> Unit, modifier: Modifier) {
    // Chip i covers hours i*2 to i*2+2. For example, i = 9 gives 18〜20時.
    val h = i * 2
    // ビット i が h〜h+2時のマス
    val on = (mask shr i and 1) == 1
    // Tapping a cell flips bit i with xor and leaves the other eleven bits as
    // they are.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (on) moe else ak.surface)
            .border(1.6.dp, if (on) moe else ak.line, RoundedCornerShape(12.dp))
            .clickable(
                role = Role.Checkbox,
                onClickLabel = "${h}時から${h + 2}時",
                onClick = { onChange(mask xor (1 shl i)) }
            )
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The text colour switches to white on the filled background so it stays readable when the
        // slot is on.
        Text("$h", color = if (on) Color.White else ak.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Text("〜${h + 2}時", color = if (on) Color.White else ak.muted, fontSize = 10.sp)
    }
}

// --- 地域 ---
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RegionPage() {
    // The page reads and writes region codes only through the store. toggleRegion handles adding
    // and removing a code.
    val store: AppStore = koinInject()
    val prefs = store.state.collectAsStateWithLifecycle()
    Note("選んだ都道府県のイベントを「近く」として先に出すよ。位置情報は使わないよ。", Modifier.padding(top = 0.dp))
    SettingGroup {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            // Each group pairs a heading with an IntRange of indexes into PREFS, and those indexes
            // drive both the chip names and their codes.
            PREF_GROUPS.forEach { (label, range) ->
                Text(
                    label,
                    color = ak.muted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp, bottom = 6.dp)
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Chips wrap inside the FlowRow, with 6dp gaps in both directions.
                    regionChips(range, store, prefs)
                }
            }
        }
    }
    SettingGroup(Modifier.padding(top = 12.dp)) { regionOptions(store, prefs) }
}

@Composable
private fun FlowRowScope.regionChips(range: IntRange, store: AppStore, state: State<Prefs>) {
    range.forEach { i ->
        val code = prefCode(i)
        // Prefs store the code from prefCode(i), not the index, while PREFS[i] supplies the chip
        // text.
        val on = state.value.regions.contains(code)
        // The click lambda is remembered per store and code, so each chip keeps a stable handler.
        Text(
            PREFS[i],
            color = if (on) Moe else Ak.muted,
            fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.clip(RoundedCornerShape(50))
                .background(if (on) Ak.moeSoft else Ak.surface)
                .border(1.4.dp, if (on) Moe else Ak.line, RoundedCornerShape(50))
                .clickable(onClickLabel = PREFS[i], role = Role.Checkbox, onClick = remember(store, code) { { store.toggleRegion(code) } })
                .padding(horizontal = 11.dp, vertical = 4.dp),
        )
    }
}

@Composable
private fun ColumnScope.regionOptions(store: AppStore, state: State<Prefs>) {
    // includeOnline also adds "オンライン" to the region summary on the main settings screen.
    val online = state.value.includeOnline
    SRow("オンライン配信・通販も入れる",
        on = online, onChange = remember(store) { { v: Boolean -> store.edit { it.copy(includeOnline = v) } } })
    RowLine()
    // The expedition switch is a separate pref from the chosen regions.
    val expedition = state.value.expedition
    SRow("ワンマンライブ・大型イベントは全国", "遠征するものは地域に関係なく出す",
        on = expedition, onChange = remember(store) { { v: Boolean -> store.edit { it.copy(expedition = v) } } })
}

@Composable
private fun CalendarPage() {
    // A new device-calendar handle is remembered for this page, separate from the one on the main
    // screen.
    val store = koinInject<AppStore>()
    val calendar = rememberDeviceCalendar()
    val state = store.state.collectAsStateWithLifecycle()
    // 権限の結果が出るたびに増やし、カレンダー一覧を読み直させる
    var calendarReloadCount by remember { mutableIntStateOf(0) }
    // Each permission result stores calendarImport as the granted value and bumps the counter,
    // which makes the calendar list be read again.
    val requestCalendarPermission = rememberPermissionRequester(
        Permission.Calendar,
        onResult = remember(store) {
            { granted: Boolean ->
                store.edit { it.copy(calendarImport = granted) }
                // The counter is a remembered state, so the increment also triggers recomposition.
                calendarReloadCount = calendarReloadCount + 1
            }
        },
    )
    Note("スマホのカレンダーの予定を灰色で重ねて、空いている日や予定の重なりを知らせるよ。Google カレンダーもスマホに入れていれば読めるよ。読むだけで、予定はスマホの外に送らないよ。", Modifier.padding(top = 0.dp))
    // The switch shows on only when the pref is set and access is granted at this moment.
    val calendarEnabled = state.value.calendarImport && calendar.hasAccess()
    SettingGroup {
        // Turning on without access asks for permission, and the callback sets the pref. Otherwise
        // the pref is written directly, and turning off never revokes the OS permission.
        SRow("いつもの予定を重ねる", null, AkIcons.Import, on = calendarEnabled, onChange = remember(calendar, requestCalendarPermission, store) { { on: Boolean ->
            if (on && !calendar.hasAccess()) requestCalendarPermission() else store.edit { it.copy(calendarImport = on) }
        } })
    }
    if (calendarEnabled) {
        // The calendar list is read once per calendarReloadCount value, so it is read again only
        // after a permission result bumps the counter.
        val calendars = remember(calendarReloadCount) { calendar.calendars() }
        // An empty selection means every calendar is read, matching the "すべて" summary on the main
        // screen.
        GroupLabel("読むカレンダー（何も選ばなければぜんぶ）")
        SettingGroup { CalendarRows(calendars, store, state) }
    }
}

/** 端末カレンダーの一覧行。 */
@Composable
private fun ColumnScope.CalendarRows(list: List<DeviceCal>, store: AppStore, state: State<Prefs>) {
    // A divider goes before every row except the first.
    list.forEachIndexed { i, cal ->
        if (i > 0) RowLine()
        // Remembered per calendar, so each row's toggle adds or removes its own id through
        // toggleCalendar.
        val toggle = remember(store, cal) { { v: Boolean -> store.edit { p -> p.toggleCalendar(cal, v) } } }
        // The account line is hidden when it is blank.
        SRow(
            title = cal.title,
            desc = cal.account.takeIf { it.isNotBlank() },
            on = state.value.calendarIds.contains(cal.id),
            onChange = toggle,
        )
    }
}

/** 取り込むカレンダーの ON/OFF を切り替えた新しい設定値を返す。 */
private fun Prefs.toggleCalendar(cal: DeviceCal, on: Boolean): Prefs =
    copy(calendarIds = if (on) calendarIds + cal.id else calendarIds - cal.id)

@Composable
private fun StatsPage() {
    // The stats switch, gender choice and id reset all write through store.edit.
    val store = koinInject<AppStore>()
    val state by store.state.collectAsStateWithLifecycle()

    SettingGroup {
        SRow(
            title = "統計に協力する",
            icon = AkIcons.Chart,
            desc = "地域・推し・性別を名前なしで集計して、推しランキングなどに使うよ。名前・メール・位置・カレンダーの中身は送らないよ",
            on = state.stats,
            onChange = { v -> store.edit { it.copy(stats = v) } },
        )
        RowLine()
        SRow(title = "性別（任意）")
        // Options follow Gender.entries order, so the ordinal selects the shown option and the
        // index maps back to the enum.
        MiniSelect(
            options = Gender.entries.map { it.label },
            index = state.gender.ordinal,
            onSel = { i -> store.edit { it.copy(gender = Gender.entries[i]) } },
        )
    }
    // Makes a fresh id with newStatsId and sets statsSentAt to 0L in the same edit.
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
    // The external rows open through the platform URI handler. The tutorial and licenses rows stay
    // in the app.
    val store = koinInject<AppStore>()
    val uriHandler = LocalUriHandler.current
    SettingGroup {
        // The tutorial is reset first, then onBack leaves this page.
        SRow(
            title = "はじめの案内をもう一度見る",
            icon = AkIcons.Info,
            onClick = { store.restartTutorial(); onBack() },
        )
        RowLine()
        // Opens the operator page outside the app and shows the out-link mark as the trailing
        // icon.
        SRow(
            title = "運営者情報（サンプル制作所）",
            icon = AkIcons.User,
            trailing = aboutTrailing,
            onClick = { uriHandler.openUri("https://app-site.example/about") },
        )
        RowLine()
        SRow(
            title = "プライバシーポリシー",
            icon = AkIcons.Shield,
            trailing = privacyTrailing,
            onClick = { uriHandler.openUri("https://studio.example/privacy-policy/app") },
        )
        RowLine()
        // Opens the licenses sub-page through openPage, so the back label there shows the deeper
        // path.
        SRow(
            title = "ライセンス",
            desc = "このアプリで使っている書体・ライブラリ",
            icon = AkIcons.Doc,
            onClick = { openPage("licenses") },
        )
    }
}

@Composable
private fun LicensesPage() {
    // The heading gets zero top padding because it is the first item on the page.
    GroupLabel("書体（見出し）", 0.dp)
    // 同梱の書体ふたつの文面を出す。読めなければ空のまま。
    listOf(
        "Dela Gothic One" to "files/licenses/dela_gothic_one_ofl.txt",
        "DotGothic16" to "files/licenses/dot_gothic16_ofl.txt",
    ).forEach { (name, path) ->
        var text by remember(path) { mutableStateOf<String?>(null) }
        // Expanded state is remembered per font path, so each font opens and closes on its own.
        var open by remember(path) { mutableStateOf(false) }
        // Keyed by path, the read runs once per font. runCatching turns a failed read into null,
        // which displays as empty text through orEmpty.
        LaunchedEffect(path) {
            text = runCatching { Res.readBytes(path).decodeToString() }.getOrNull()
        }
        SettingGroup(modifier = Modifier.padding(bottom = 8.dp)) {
            SRow(name, "SIL Open Font License 1.1", AkIcons.doc, trailing = {
                Text(
                    text = if (open) "閉じる" else "全文",
                    color = moe, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }, onClick = { open = !open })
            // The full license text and its divider are added only while open.
            if (open) {
                RowLine()
                Text(
                    text.orEmpty(), modifier = Modifier.padding(14.dp),
                    color = ak.muted, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
        }
    }

    // Library credits come from LIBRARIES through the shared libraryRows lambda.
    GroupLabel("ライブラリ")
    SettingGroup(content = libraryRows)
    // The full Apache License text is linked once here rather than repeated on each library row.
    Note("Apache License 2.0 の全文：https://www.apache.org/licenses/LICENSE-2.0")
}

/**
 * 開発者メニュー。見本データ（撮影用）の切り替えと、
 * いまの接続先の確認・切り替えが入る。
 */
@Composable
fun DevMenu(onClosed: () -> Unit = {}) {
    // The client, HTTP client and repository are injected only to pass to switchEndpoint and
    // refresh.
    val store: AppStore = koinInject()
    val client: AkibaClient = koinInject()
    val http: HttpClient = koinInject()
    val repository: EventsRepository = koinInject()
    val prefsState = store.state.collectAsStateWithLifecycle()
    val prefs by prefsState
    val scope = rememberCoroutineScope()
    // Kept as a MutableState so the demo row, the endpoint selector and devMenuGo can read or
    // clear the same flag.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // The endpoint is derived from prefs on every recomposition, so the selector and label follow
    // the stored value.
    val current = Endpoint.of(prefs.endpoint)

    // 切り替え中は二重に走らせない
    val go: (Endpoint) -> Unit = { e ->
        if (!busy) {
            // busy is set before launching, so a second tap that lands before the coroutine starts
            // is still ignored; devMenuGo clears it once the switch returns.
            busy = true
            // The coroutine runs in the composition's scope, so it is cancelled if DevMenu leaves
            // composition before the switch finishes.
            scope.launch { devMenuGo(store, client, http, repository, e, busyState) }
        }
    }

    GroupLabel("撮影", 0.dp)
    SettingGroup {
        // The demo switch is ignored while an endpoint switch is running.
        devMenuDemoRow(store, prefsState, busyState)
    }
    if (prefs.demo) {
        Note("見本データのあいだは、サーバーに何も送りません（通知の登録・アカウントの同期・統計も止めます）。OFF にすると${Endpoint.of(prefs.endpoint).label}に戻ります。")
    }

    GroupLabel("接続先")
    // When ApiTarget.keys is null, dev0 cannot be picked, and a warning is shown further down.
    val hasDevKeys = ApiTarget.keys != null
    // Dev0 gets a fixed short label, and the other entries use their own label.
    val labels = Endpoint.entries.map { if (it == Endpoint.Dev0) "dev0" else it.label }
    // The segment index follows Endpoint.entries, and every tap goes through the guards in
    // selectEndpoint.
    Seg(labels, Endpoint.entries.indexOf(current)) { i ->
        selectEndpoint(current, hasDevKeys, go, busyState, prefsState, i)
    }
    if (prefs.demo) {
        Text(
            "見本データのあいだは接続先を切り替えられません",
            modifier = Modifier.padding(top = 4.dp),
            color = Warn,
            fontSize = 12.sp,
        )
    }
    Text(
        "いまの接続先：${current.label}",
        modifier = Modifier.padding(top = 10.dp),
        color = ak.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
    // Shows the base address in use next to the endpoint name.
    Text(API_BASE, color = ak.muted, fontSize = 12.sp)
    if (!hasDevKeys) {
        Text(
            "dev0 の鍵がこのビルドに入っていません",
            modifier = Modifier.padding(top = 4.dp),
            color = Warn,
            fontSize = 12.sp,
        )
    }
    // This note describes the re-registration that switchEndpoint is expected to do on a switch.
    Note("dev0 のあいだは、どの画面でも上に黄色の帯が出ます。切り替えると、前の接続先から通知の登録を消して、新しい接続先に登録し直すよ。推し・設定はそのまま。")

    // The reload row uses the menu's own scope, so a reload in progress stops when the menu
    // leaves.
    SettingGroup { devMenuDataRows(scope, repository, store, prefsState) }

    PillButton(
        if (prefs.demo) "閉じる（見本データをやめて本番に戻す）" else "開発者メニューを閉じる（本番に戻す）",
        Modifier.fillMaxWidth().padding(top = 14.dp),
        color = Warn,
    ) {
        // devMenuReset turns off demo, returns to production and hides the menu before calling
        // onClosed.
        scope.launch {
            // onClosed runs only after devMenuReset is done, so if it throws, the menu stays open.
            devMenuReset(store, current, client, http, repository, onClosed)
        }
    }
}

/** Demo-data switch of the dev menu; changes are ignored while [busy] is set. */
@Composable
private fun ColumnScope.devMenuDemoRow(store: AppStore, prefs: State<Prefs>, busy: MutableState<Boolean>) {
    // Reads the demo flag here so the description and switch follow prefs.
    val demo = prefs.value.demo
    // The onChange lambda checks busy.value when it is called, not at composition, so a switch
    // that starts later still blocks it.
    SRow(
        "撮影用の見本データを表示",
        if (demo) "表示中。架空の事務所・タレント・イベントを出しています（日付は 2026/10/1 に固定）"
        else "API の代わりにアプリに入っている架空のデータを出します",
        AkIcons.info,
        on = demo,
        onChange = remember(store) { { v: Boolean -> if (!busy.value) store.setDemo(v) } },
    )
}

/**
 * Picks the endpoint at [index]. Nothing happens for the current endpoint, while [busy] is set,
 * in demo mode, or for dev0 unless [dev0Allowed].
 */
private fun selectEndpoint(
    current: Endpoint,
    dev0Allowed: Boolean,
    onSelect: (Endpoint) -> Unit,
    busy: MutableState<Boolean>,
    prefs: State<Prefs>,
    index: Int,
) {
    // index comes from a Seg built over Endpoint.entries, so it maps one-to-one onto the entries.
    val picked = Endpoint.entries[index]
    // All four guards must pass: a different endpoint, no switch running, no demo, and either not
    // dev0 or dev0 allowed.
    if (picked != current && !busy.value && !prefs.value.demo && (picked != Endpoint.Dev0 || dev0Allowed)) {
        onSelect(picked)
    }
}

/** Reload row plus the last login error, which can be cleared by tapping it. */
@Composable
private fun ColumnScope.devMenuDataRows(
    scope: CoroutineScope,
    repo: EventsRepository,
    store: AppStore,
    prefs: State<Prefs>,
) {
    // Launches repository.refresh in the menu scope, with no busy guard.
    SRow(
        "データを読み直す",
        onClick = remember(scope, repo) { { reloadEvents(scope, repo) } },
        icon = AkIcons.refresh,
    )
    RowLine()
    // A blank string means no error, and it selects the "なし" text, the grey dot and no click
    // handler.
    val lastLoginErr = prefs.value.lastLoginError
    SRow(
        "最後のログインのエラー",
        lastLoginErr.ifBlank { "なし" },
        trailing = if (lastLoginErr.isNotBlank()) {
            { Box(Modifier.size(8.dp).background(Color(0xFFE53935), CircleShape)) }
        } else {
            { Box(Modifier.size(8.dp).background(Color(0xFF9E9E9E), CircleShape)) }
        },
        onClick = if (lastLoginErr.isNotBlank()) {
            // Clearing goes through editRemote instead of edit and sets the error to an empty
            // string.
            remember(store) { { store.editRemote { it.copy(lastLoginError = "") } } }
        } else {
            null
        },
    )
}

private fun reloadEvents(scope: CoroutineScope, repo: EventsRepository) {
    // Fire-and-forget: the caller gets no result or error from the refresh.
    scope.launch { devMenuRefresh(repo) }
}

/** Striped notice band shown while connected to the dev0 test environment. */
@Composable
fun Dev0Band(modifier: Modifier = Modifier) {
    // Full-width band with the label centred over the striped background.
    Box(
        modifier
            .fillMaxWidth()
            .background(
                // The doubled 0.5 stop gives hard-edged diagonal stripes, repeated every 34px.
                Brush.linearGradient(
                    0f to Color(0xFFFFD84D),
                    0.5f to Color(0xFFFFD84D),
                    0.5f to Color(0xFFFFC21A),
                    1f to Color(0xFFFFC21A),
                    start = Offset(0f, 0f),
                    end = Offset(34f, 34f),
                    tileMode = TileMode.Repeated,
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Uses the dot font style at 12sp for the band label.
        Text(
            "dev0（テスト環境）に接続中",
            Modifier.padding(vertical = 4.dp),
            textAlign = TextAlign.Center,
            style = dotStyle(12.sp, Color(0xFF3B2A00)), // dark brown on the yellow stripes
        )
    }
}

/**
 * Runs in order: demo off, a switch to production if needed, menu hidden, then onClosed.
 */
private suspend fun devMenuReset(
    store: AppStore, now: Endpoint, client: AkibaClient, http: HttpClient,
    repository: EventsRepository, onClosed: () -> Unit,
) {
    // Demo is turned off first, so the production switch runs with demo mode already off.
    store.setDemo(false)
    // Skips the switch when already on production.
    if (now != Endpoint.Prod) switchEndpoint(store, client, http, repository, Endpoint.Prod)
    // If switchEndpoint throws, devMenu stays true and onClosed is never called.
    store.edit { prefs -> prefs.copy(devMenu = false) }
    // Called only after the prefs edit, so the caller closes a menu that is already hidden in
    // prefs.
    onClosed()
}

/**
 * Clears busy only after switchEndpoint returns, which keeps the selector and demo switch locked
 * while it runs.
 */
private suspend fun devMenuGo(
    store: AppStore, client: AkibaClient, http: HttpClient, repository: EventsRepository,
    endpoint: Endpoint, busy: MutableState<Boolean>,
) { switchEndpoint(store, client, http, repository, endpoint); busy.value = false }

/**
 * A suspend wrapper so reloadEvents can launch the refresh in a coroutine.
 */
private suspend fun devMenuRefresh(repository: EventsRepository) { repository.refresh() }

// 段階ごとの通知のしくみ
private val streamNoticeContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Intro text above the per-tier list.
        Text(
            "推しにしているタレントの YouTube の配信（ライブ・プレミア公開）は、段階で知らせ方が決まるよ。",
            color = ak.muted,
            fontSize = 12.sp
        )
        // One line per tier, with its mark and label. The last two tiers share the same text and
        // get no notification.
        listOf(
            Tier.Saioshi to "始まる10分前と、始まったとき",
            Tier.Oshi to "始まったときだけ",
            Tier.Yuru to "知らせない（カレンダーのマイに出るだけ）",
            Tier.Kininaru to "知らせない（カレンダーのマイに出るだけ）"
        ).forEach { (tier, s) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tier mark at size 12, matching the 12sp text beside it.
                TierMark(tier = tier, size = 12)
                Spacer(Modifier.width(6.dp))
                Text("${tier.label}：$s", color = ak.ink, fontSize = 12.sp)
            }
        }
        // Closing text that covers talents not added to マイ.
        Text(
            "「マイに追加」した推し以外の配信は、カレンダーに出るだけで通知はしないよ。",
            color = ak.muted, fontSize = 11.5.sp
        )
    }
}

// OutMark
private val aboutTrailing: @Composable () -> Unit = {
    OutMark()
}

/**
 * The same out-link mark as aboutTrailing, kept in its own top-level lambda so each row reuses one
 * instance.
 */
private val privacyTrailing: @Composable () -> Unit = {
    OutMark()
}

// 依存クレジット
private val libraryRows: @Composable ColumnScope.() -> Unit = {
    LIBRARIES.forEachIndexed { i, (name, license) ->
        if (i > 0) RowLine()
        // Each library row shows its name as the title and its license as the description, with no
        // tap action.
        SRow(name, license)
    }
}

// 「消す」
private val deleteLabel: @Composable () -> Unit = {
    Text("消す", color = moe, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

// 空のブロック
private val emptyContent: @Composable () -> Unit = { }
