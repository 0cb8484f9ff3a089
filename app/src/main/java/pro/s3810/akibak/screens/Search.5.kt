package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.vtAgencies
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.denno
import pro.s3810.akibak.ui.live

@Composable
private fun VtuberCat(
    prefs: Prefs, open: (String) -> Unit, openAgency: (String) -> Unit,
) {
    val agLoad = rememberMoe("vtuber-agencies") { c, h -> vtAgencies(c, h) }
    SecHead("事務所", "事務所からさがす", denno, Modifier.padding(top = 0.dp))
    AgencyGrid(agLoad.value, prefs.oshi, openAgency)

    // Null counts as empty, so the LIVE header and note show only when a stream exists.
    val soon = rememberLiveSoon().value ?: emptyList()
    if (soon.isNotEmpty()) {
        SecHead("LIVE", "配信予定", live)
        // Shows at most the first 20 streams.
        soon.take(20).forEach { StreamRow(it, prefs, false, false, false) }
        Note("配信予定は公式 YouTube チャンネルの公開情報から出しています。")
    }
    // compareBy orders false before true, so events with a color come first.
    EventsOrNull { events ->
        // 色の付くイベントを先に、その中は開始順
        val vt = events.filter { !it.over && it.kind == "vtuber" }
            .sortedWith(compareBy({ colorOf(prefs, it) == null }, { it.start }))
        SecHead("EVENT", "VTuber のイベント")
        EventList(vt, prefs, open)
    }
}

/** イベント一覧。空なら空状態のカードを出す。 */
@Composable
private fun EventList(list: List<Event>, prefs: Prefs, open: (String) -> Unit) {
    // There is no early return, so the column still renders with no cards.
    if (list.isEmpty()) EmptyCard("これからのイベントの情報はありません。")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        list.forEach { e -> EventCard(e, prefs) { open(e.id) } }
    }
}
