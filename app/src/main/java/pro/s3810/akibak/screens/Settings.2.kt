package pro.s3810.akibak.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.prefName
import pro.s3810.akibak.platform.DeviceCalendar
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.ak

// Row builders for the settings groups: notification, region, calendar,
// statistics and other rows.
@Composable
private fun ColumnScope.notifyRows(onAction: (String) -> Unit, state: State<Prefs>) {
    val p = currentPrefs(state)
    val notifyNote =
        if (p.notify) "推しの新着・締切・運営から" else "オフ"
    SRow("通知", notifyNote, AkIcons.bell) { onAction("notify") }
    RowLine()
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
    val p = currentPrefs(state)
    val region = buildList {
        addAll(p.regions.map { prefName(it) })
        if (p.includeOnline) add("オンライン")
    }.joinToString("・").ifBlank { "えらんでいません" }
    SRow("よく行く地域", region, AkIcons.pin) { onAction("region") }
    RowLine()
    val calSub = when {
        !p.calendarImport -> "オフ"
        // The saved flag alone is not enough: without calendar access the row reads off, even
        // while calendarImport is still on.
        !calendar.hasAccess() -> "オフ"
        // An empty calendarIds list means every calendar is overlaid, not none.
        p.calendarIds.isEmpty() -> "すべてのカレンダーを重ねて表示"
        else -> "${p.calendarIds.size}件を重ねて表示"
    }
    SRow("カレンダーの取り込み", calSub, AkIcons.import) { onAction("calendar") }
}

@Composable
private fun ColumnScope.otherRows(
    onAction: (String) -> Unit, state: State<Prefs>, store: AppStore
) {
    val p = currentPrefs(state)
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
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { handleVersionTap(store, tapCount, state) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight lets the text column take the width left in the row.
        Column(Modifier.weight(1f)) {
            Text("バージョン", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ak.ink)
            Text(
                "サンプル.example アプリ 1.0.0（ビルド 11）", fontSize = 11.5.sp,
                color = ak.muted
            )
        }
    }
    // The developer row is shown only while devMenu is set. Its subtitle gains the demo prefix
    // only while demo is on.
    if (p.devMenu) {
        RowLine()
        SRow(
            "開発者メニュー",
            "${if (p.demo) "見本データを表示中・" else ""}接続先：${Endpoint.of(p.endpoint).label}",
            AkIcons.wrench
        ) { onAction("dev") }
    }
}
