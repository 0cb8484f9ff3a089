package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.Product
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.daysLeft
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Rail
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.warn

@Composable
private fun EventsAndDeadlines(
    mine: List<Event>, prefs: Prefs, eventTitle: String, openEvent: (String) -> Unit
) {
    SecHead("EVENT", eventTitle)
    if (mine.isEmpty()) EmptyCard("これからのイベントの情報はありません。")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Remembering each click lambda by event and callback keeps it the same instance across
        // recompositions, so an unchanged card can be skipped.
        mine.forEach { e -> EventCard(e, prefs, onClick = remember(openEvent, e) { { openEvent(e.id) } }) }
    }
    // Upcoming deadlines of all events, soonest first
    val deadlines = mine
        .flatMap { e -> e.deadlines.filter { daysLeft(it.date) >= 0 }.map { e to it } }
        .sortedBy { it.second.date }
    // The deadline header appears only when some deadline has zero or more days left.
    if (deadlines.isNotEmpty()) {
        SecHead("締切", "申し込みの締切", warn)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // At most six deadlines are shown.
            deadlines.take(6).forEach { (e, d) ->
                DeadlineCard(e, d.label, d.date, prefs, onClick = remember(openEvent, e) { { openEvent(e.id) } })
            }
        }
    }
}

@Composable
private fun Goods(goods: List<Product>) {
    val shown = goods.filter { it.appOk }
    // Without any appOk product, the whole section, header included, is left out.
    if (shown.isEmpty()) return
    SecHead("GOODS", "グッズ")
    Rail {
        shown.take(10).forEach { p -> ProductCard(p, modifier = Modifier.width(150.dp)) }
    }
}
