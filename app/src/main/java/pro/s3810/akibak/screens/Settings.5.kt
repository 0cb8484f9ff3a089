package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.currentKoinScope
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.Hint
import pro.s3810.akibak.ui.NavRow
import pro.s3810.akibak.ui.Seg
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.TileGrid
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.moe

@Composable
private fun TimePage(openPage: (String) -> Unit) {
    val scope = currentKoinScope()
    val store = remember(null, scope) { scope.get<AppStore>() }
    val state by store.state.collectAsStateWithLifecycle()
    // Tab index: 0 is the weekday table, 1 the holiday table. Plain remember means it returns to
    // weekday when this page leaves composition.
    val ti = remember { mutableIntStateOf(0) }
    Seg(listOf("平日", "土日"), ti.intValue) { ti.intValue = it }
    val mask = if (ti.intValue == 0) state.slotsWeekday else state.slotsHoliday
    // Stores the new slot mask in the table of the selected tab
    val pin = remember(store) {
        { v: Int -> store.edit { if (ti.intValue == 0) it.copy(slotsWeekday = v) else it.copy(slotsHoliday = v) } }
    }
    // Indices 0..11 must match the mask bits read in the bar below.
    TileGrid((0..11).toList(), 4, 7.dp) { h, m -> SlotChip(h, mask, pin, m) }

    // One cell per two hours, filled where the slot is on
    Row(Modifier.fillMaxWidth().padding(top = 12.dp).height(14.dp).clip(RoundedCornerShape(7.dp))
        .background(ak.line), horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
        for (h in 0..11) {
            // Bit h covers hours 2h to 2h+2; for example, h = 3 tests bit 8 (0b1000), which is 6時
            // to 8時.
            val on = (mask and (1 shl h)) != 0
            Box(Modifier.weight(1f).height(14.dp).background(if (on) moe else ak.moePale))
        }
    }
    Row(Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        // SpaceBetween pins 0時 and 24時 to the bar's edges, spacing the other labels evenly between
        // them.
        listOf("0時", "6時", "12時", "18時", "24時").forEach { Text(it, color = ak.muted, fontSize = 10.sp) }
    }
    Hint(icon = AkIcons.clock,
        text = "時間外の新着は、次の枠のはじめにまとめて届きます。祝日は平日の表を使うよ。",
        modifier = Modifier.padding(top = 14.dp))

    SettingGroup(Modifier.padding(top = 14.dp)) {
        NavRow("祝日の扱い", if (state.useHolidayTab) "休日タブで別運用" else "平日の表を使う") { openPage("holidays") }
    }
}
