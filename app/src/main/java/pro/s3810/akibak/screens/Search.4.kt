package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.Stream
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.talentOshi
import pro.s3810.akibak.data.today
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.denno

/**
 * query is compared as given against text with spaces removed and lowercased, so a query holding
 * capitals or spaces never matches.
 */
@Composable
fun SearchTopResults(
    load: MoeLoad,
    query: String,
    state: MutableState<String>,
    prefs: Prefs,
    onTalentClick: (String, String) -> Unit,
    onEventClick: (String) -> Unit,
    events: List<Event>
) {
    // Matching ignores spaces and case over the joined event text
    val evts = events.filter { e ->
        if (e.over) false else (e.name + e.talents.joinToString("") + (e.venue ?: "") + e.area)
            .replace(" ", "").lowercase(Locale.ROOT).contains(query)
    }.sortedBy { it.start };     val talents = load.value.orEmpty().filter { t ->
        t.name.replace(" ", "").lowercase(Locale.ROOT).contains(query) ||
    (t.reading ?: "").replace(" ", "").lowercase(Locale.ROOT).contains(query)
    };     SecHead(
        "検索", "「" + (state.value) + "」の結果（" + (evts.size + talents.size) + "件）"
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the first 20 talents and then 40 events are listed, though the header counts every
        // match.
        talents.take(20).forEach { t ->
            val oshi = talentOshi(t.agency, t.slug, t.name)
            // A registered oshi's own colour wins over the default one
            val saved = prefs.oshi.firstOrNull { it.key == oshi.key }
            OshiRowCard(
                t.name,
                t.agencyName + "・" + t.group,
                Color(saved?.color ?: oshi.color),
                { onTalentClick(t.agency, t.slug) }
            ) {
                OshiHeart(oshi)
            }
        }
        evts.take(40).forEach { e ->
            EventCard(event = e, prefs = prefs, onClick = { onEventClick(e.id) })
        }
        // The hint shows only when neither talents nor events matched.
        if (evts.isEmpty() && talents.isEmpty()) {
            EmptyCard("見つからなかったよ。イベント名・タレント名・会場の一部で探せるよ。")
        }
    }
}

@Composable
fun SearchTopWeekend(onSeeAll: (String) -> Unit, prefs: Prefs, onEventClick: (String) -> Unit, events: List<Event>) {
    val (wsTxt, weTxt) = weekend(today())
    // Only Akihabara events that are not over and overlap this weekend's range are kept. Three are
    // previewed, and onSeeAll("akiba") opens the full list.
    val akiba = events.filter { e -> !e.over && e.akiba && e.overlaps(wsTxt, weTxt) }
        .sortedBy { it.start }
        SecHead("WEEKEND",
            "今週末のアキバ",
            denno,
            onSeeAll = { onSeeAll("akiba") }
        )
        if (akiba.isEmpty()) EmptyCard("今週末の秋葉原のイベントの情報はまだないよ。")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            akiba.take(3).forEach { e ->
                EventCard(event = e, prefs = prefs, onClick = { onEventClick(e.id) })
            }
        }
}

@Composable
fun RowScope.SearchTopRail(list: List<Stream>, prefs: Prefs) {
    // At most 12 streams are shown in the rail.
    list.take(12).forEach { s ->
        StreamCard(stream = s, prefs = prefs)
    }
}
