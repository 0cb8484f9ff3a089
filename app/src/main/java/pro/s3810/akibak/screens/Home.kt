/*
 * Builds the home screen: a header with a time-based greeting and a deadline count, a grid of
 * entry tiles, then sections for next events, near deadlines, oshi live streams, new ASMR and
 * soon-released figures. HomeScreen reads app state from the injected AppStore and loads upcoming
 * streams from the ScheduleRepository whenever the derived query or the source changes. It splits
 * the events passed in by WithEvents into marked, oshi-related and deadline lists. Each Door key
 * picks its tile icon through doorIcon.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject
import pro.s3810.akibak.api.Stream
import pro.s3810.akibak.api.figuresSoon
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.JST
import pro.s3810.akibak.data.ScheduleRepository
import pro.s3810.akibak.data.daysLeft
import pro.s3810.akibak.data.isNear
import pro.s3810.akibak.data.myStreamList
import pro.s3810.akibak.data.source
import pro.s3810.akibak.data.today
import pro.s3810.akibak.data.upcomingDeadlines
import pro.s3810.akibak.data.upcomingQuery
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.resources.Res
import pro.s3810.akibak.resources.rinka_smile
import pro.s3810.akibak.resources.rinka_tcg
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.Grad
import pro.s3810.akibak.ui.DoorTile
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Rail
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.TileGrid
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.live
import pro.s3810.akibak.ui.moe
import pro.s3810.akibak.ui.warn

/** ホームのタイル（カレンダー＋推し＋カテゴリ）。 */
val HOME_DOORS = listOf(
    Door("cal", "カレンダー", "推しの予定", Grad.Cal),
    Door("oshi", "推し", "わたしの推し", Grad.Oshi),
) + CAT_DOORS

/**
 * Any key without a case here falls back to the pin icon, so a new door key still renders.
 */
fun doorIcon(key: String): ImageVector = when (key) {
    "figure" -> AkIcons.figure; "vtuber" -> AkIcons.vtuber; "cal" -> AkIcons.cal
    "cos" -> AkIcons.cos; "tcg" -> AkIcons.tcg; "asmr" -> AkIcons.asmr
    "oshi" -> AkIcons.heart; else -> AkIcons.pin
}

/**
 * 入口タイルのグリッド。columns=3 ではコンパクト表示になる。
 */
@Composable
fun DoorGrid(doors: List<Door>, columns: Int = 2, onDoor: (String) -> Unit) {
    // The three-column grid uses tighter 6dp spacing. Only the "tcg" door gets an illustration.
    TileGrid(doors, columns, if (columns == 3) 6.dp else 8.dp) { d, mod ->
        DoorTile(d.title, d.sub, doorIcon(d.key), d.grad, mod,
            illust = if (d.key == "tcg") Res.drawable.rinka_tcg else null,
            compact = columns == 3, onClick = { onDoor(d.key) })
    }
}

private fun greeting(): String {
    // The hour is taken in JST from Demo.now(), not from the device time zone.
    val h = Demo.now().toLocalDateTime(JST).hour
    return when {
        // Hours 5–9 give the morning greeting and 10–17 the daytime one. Everything else, such as
        // 18 or 3, falls to the evening greeting. The trailing space lets the result be joined
        // directly to the following text.
        h in 5..9 -> "おはよう！ "; h in 10..17 -> "こんにちは！ "; else -> "こんばんは！ "
    }
}

@Composable
fun HomeScreen(modifier: Modifier, open: (String) -> Unit, onSettings: () -> Unit, onDoor: (String) -> Unit,
               openAsmr: (String, String) -> Unit = { _, _ -> }) {
    val store: AppStore = koinInject()
    val st by store.state.collectAsStateWithLifecycle()
    val repo: ScheduleRepository = koinInject()

    // The query is rebuilt only when the oshi map or the set of registered stream ids changes.
    // Today's date is therefore read only at those moments.
    val query = remember(st.oshi, st.myStreams.keys) { st.upcomingQuery(today()) }
    // Null means not loaded yet, which the LIVE section shows as Loading rather than as an empty
    // list.
    var streams by remember { mutableStateOf<List<Stream>?>(null) }
    // 終了・中止した配信は除外
    LaunchedEffect(query, st.source) {
        // A null result from the repository leaves streams null. The effect restarts, cancelling
        // the previous load, whenever the query or the source changes.
        streams = repo.upcoming(query)?.let { st.myStreamList(it) }?.filter { !it.ended && !it.canceled }
    }

    // The loaded products are read further down through orEmpty, so a null value hides the section
    // instead of failing.
    val load = rememberMoe("figures-soon") { c, h -> c.figuresSoon(h) }
    WithEvents(modifier) { allTop ->
        val top = allTop.filter { !it.over }
        // Deadlines whose event has an oshi colour sort first, because false orders before true,
        // then by date. For example, a coloured deadline next month comes before an uncoloured one
        // tomorrow.
        val dl = top.upcomingDeadlines().sortedWith(compareBy({ colorOf(st, it.event) == null }, { it.date }))
        val marked = top.filter { st.marks[it.id] != null }.sortedBy { it.start }
        // Unmarked oshi events are ordered with near events first, then by start time.
        val oshiEvents = top.filter { st.marks[it.id] == null && colorOf(st, it) != null }.sortedWith(compareBy({ !it.isNear(st) }, { it.start }))
        // If there are 2 marked and 5 oshi events, the list shows both marked ones plus the
        // earliest oshi event.
        val nextEvents = (marked + oshiEvents).take(3)   // マーク済みを前面に、推しの予定と合わせて3件
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item {
                Row(Modifier.fillMaxWidth().statusBarsPadding().padding(top = 6.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        buildAnnotatedString { append("アキバ系"); withStyle(SpanStyle(color = moe)) { append(".net") } },
                        style = displayStyle(22.sp, ak.ink), modifier = Modifier.weight(1f))
                    RoundButton(AkIcons.gear, "設定", onClick = onSettings)
                }
                // This counts every deadline within 7 days, not just the three shown below.
                val urgent = dl.count { daysLeft(it.date) <= 7 }
                if (urgent > 0) {
                    RinkaSays(Res.drawable.rinka_smile, greeting(), "締切が近いのが${urgent}件", "あるよ。")
                } else {
                    RinkaSays(Res.drawable.rinka_smile, "${greeting()}今週は急ぎの締切はなさそうだよ。")
                }
                Spacer(Modifier.height(16.dp))
                DoorGrid(HOME_DOORS, onDoor = onDoor)
            }
            item { SecHead("NEXT", "次の予定", onAll = { onDoor("cal") }) }
            if (nextEvents.isEmpty()) {
                item { EmptyCard("イベントを開いて「行く」「気になる」を押すか、推しを選ぶと、ここに出るよ。") }
            }
            for (ev in nextEvents) {
                // The "next-" and "dl-" prefixes keep LazyColumn keys unique when the same event
                // appears in both sections.
                item(key = "next-${ev.id}") { Column(Modifier.padding(bottom = 8.dp)) { EventCard(ev, st) { open(ev.id) } } }
            }
            item { SecHead("締切", "締切が近い", warn, onAll = { onDoor("cal") }) }
            if (dl.isEmpty()) {
                item { EmptyCard("受付中の締切はありません。") }
            }
            for (item in dl.take(3)) {
                // The label and date are part of the key because one event can contribute several
                // deadlines.
                item(key = "dl-${item.event.id}-${item.label}-${item.date}") {
                    Column(Modifier.padding(bottom = 8.dp)) { DeadlineCard(item.event, item.label, item.date, st) { open(item.event.id) } }
                }
            }
            item {
                SecHead("LIVE", "推しの配信予定", live, onAll = { onDoor("vtuber") })
                val shown = streams
                // Only oshi keys prefixed "talent:" or "agency:" count as VTuber oshi for this
                // section.
                val hasOshi = st.oshi.any { it.key.startsWith("talent:") || it.key.startsWith("agency:") }
                // VTuber の推しも登録済みの配信もなければ案内だけ出す
                if (!hasOshi && st.myStreams.isEmpty()) {
                    EmptyCard("推しのタブで VTuber の事務所やタレントを推すと、YouTube の配信予定がここに出るよ。")
                } else {
                    when {
                        // Once loaded, an empty list shows the one-week message, and otherwise at
                        // most 10 stream cards fill the rail.
                        shown == null -> Loading()
                        shown.isEmpty() -> EmptyCard("この1週間の推しの配信予定は、まだ出ていないよ。")
                        else -> Rail { shown.take(10).forEach { StreamCard(it, st) } }
                    }
                }
            }
            item {
                AsmrNewSection(st, openAsmr, max = 3, onAll = { onDoor("oshi") })
            }
            // The figure section is added only when at least one product has loaded, and it shows
            // at most 10 products.
            load.value.orEmpty().let { prods ->
                if (prods.isNotEmpty()) {
                    item {
                        SecHead("SOON", "もうすぐ発売のフィギュア", onAll = { onDoor("figure") })
                        Rail { prods.take(10).forEach { ProductCard(it, Modifier.width(150.dp)) } }
                    }
                }
            }
            // This trailing spacer keeps the last section clear of the bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
