package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.Rush
import pro.s3810.akibak.ui.MiniSelect
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow

@Composable
private fun ColumnScope.notifyTimeRows(store: AppStore, state: State<Prefs>) {
    val f = state.value
    // Each edit copies the prefs passed into it, not f, so a toggle never writes back an older
    // snapshot. remember(store) keeps one lambda across recompositions.
    SRow("行く・気になるの前日 20時", checked = f.notifyDayBefore, onChange = remember(store) { { store.edit { p -> p.copy(notifyDayBefore = it) } } })
    RowLine()
    SRow("行く・気になるの当日 8時", checked = f.notifyMorning, onChange = remember(store) { { store.edit { p -> p.copy(notifyMorning = it) } } })
    RowLine()
    SRow("締切の3日前と前日", sub = "行く・気になる・推し", checked = f.notifyDeadline,
        onChange = remember(store) { { store.edit { p -> p.copy(notifyDeadline = it) } } })
}

@Composable
private fun ColumnScope.notifyPushRows(store: AppStore, state: State<Prefs>, onSelect: (String) -> Unit) {
    SRow("ゆる推しのまとめ")
    // Index 0 is weekly and 1 is daily. Only the yuruDaily flag is stored.
    MiniSelect(listOf("週1回（土曜）", "1日1回"), if (state.value.yuruDaily) 1 else 0,
        onSel = remember(store) { { i -> store.edit { p -> p.copy(yuruDaily = i == 1) } } })
    RowLine()
    SRow("時間外でもすぐ送る", sub = "ゆる推しはまとめなので対象外だよ")
    // Labels follow Rush.entries order, so the shown ordinal and the picked index i map to the
    // same entry.
    MiniSelect(Rush.entries.map { it.label }, state.value.rush.ordinal,
        onSel = remember(store) { { i -> store.edit { p -> p.copy(rush = Rush.entries[i]) } } })
    RowLine()
    val tmm = "平日 ${slotsLabel(state.value.slotsWeekday)} ・ 土日 ${slotsLabel(state.value.slotsHoliday)}"
    // Keyed on onSelect so a new callback from the caller is not dropped.
    SRow("通知してよい時間", sub = tmm, onClick = remember(onSelect) { { onSelect("time") } })
    RowLine()
    SRow("ショート動画も知らせる", sub = "推しの新着動画のうち、ショート動画も入れるよ",
        checked = state.value.pushShorts,
        onChange = remember(store) { { store.edit { p -> p.copy(pushShorts = it) } } })
    RowLine()
    SRow("よく行く地域のものだけ", sub = "オンライン・遠征の扱いは「よく行く地域」の設定に合わせるよ",
        checked = state.value.pushNearOnly,
        onChange = remember(store) { { store.edit { p -> p.copy(pushNearOnly = it) } } })
}

@Composable
private fun ColumnScope.newsRow(store: AppStore, state: State<Prefs>) {
    SRow("アップデート情報など", sub = "メンテナンスなど重要なお知らせは、この設定にかかわらず届きます",
        checked = state.value.news,
        onChange = remember(store) { { store.edit { p -> p.copy(news = it) } } })
}
