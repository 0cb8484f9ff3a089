package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.PREFS
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.prefCode
import pro.s3810.akibak.ui.Ak
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.GroupLabel
import pro.s3810.akibak.ui.Moe
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SettingGroup

@Composable
fun regionChips(range: IntRange, store: AppStore, state: State<Prefs>, scope: FlowRowScope) {
    range.forEach { i ->
        val code = prefCode(i)
        // A chip shows as selected only while its code is in the saved regions.
        val on = state.value.regions.contains(code)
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
fun regionOptions(store: AppStore, state: State<Prefs>, scope: ColumnScope) {
    val online = state.value.includeOnline
    SRow("オンライン配信・通販も入れる",
        checked = online, onCheckedChange = remember(store) { { v: Boolean -> store.edit { it.copy(includeOnline = v) } } })
    RowLine()
    val expedition = state.value.expedition
    SRow("ワンマンライブ・大型イベントは全国", "遠征するものは地域に関係なく出す",
        checked = expedition, onCheckedChange = remember(store) { { v: Boolean -> store.edit { it.copy(expedition = v) } } })
}

@Composable
private fun CalendarPage() {
    val store = koinInject<AppStore>()
    val calendar = rememberDeviceCalendar()
    val state = store.state.collectAsStateWithLifecycle()
    // 権限の結果が出るたびに増やし、カレンダー一覧を読み直させる
    var calendarReloadCount by remember { mutableIntStateOf(0) }
    val req = pro.s3810.akibak.platform.rememberPermissionRequester(
        pro.s3810.akibak.platform.Permission.Calendar,
        onResult = remember(store) {
            { granted: Boolean ->
                store.edit { it.copy(calendarImport = granted) }
                calendarReloadCount = calendarReloadCount + 1
            }
        },
    )
    Note("スマホのカレンダーの予定を灰色で重ねて、空いている日や予定の重なりを知らせるよ。Google カレンダーもスマホに入れていれば読めるよ。読むだけで、予定はスマホの外に送らないよ。", Modifier.padding(top = 0.dp))
    // The switch shows on only when the preference and the device permission both hold, so a
    // revoked permission shows it off even if the preference is still true.
    val calendarEnabled = state.value.calendarImport && calendar.hasAccess()
    SettingGroup {
        SRow("いつもの予定を重ねる", null, AkIcons.Import, checked = calendarEnabled, onCheckedChange = remember(calendar, req, store) { { on: Boolean ->
            if (on && !calendar.hasAccess()) req() else store.edit { it.copy(calendarImport = on) }
        } })
    }
    if (calendarEnabled) {
        val reloadKey = calendarReloadCount
        // The calendar list is read once per reloadKey value, so it is read again only after a
        // permission result bumps the counter.
        val calendars = remember(reloadKey) { calendar.calendars() }
        GroupLabel("読むカレンダー（何も選ばなければぜんぶ）")
        SettingGroup { calendarListGroup(calendars, store, state) }
    }
}
