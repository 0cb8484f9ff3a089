package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pro.s3810.akibak.api.TcgCard
import pro.s3810.akibak.api.tcgGames
import pro.s3810.akibak.api.tcgOverview
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.ui.CardBox
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.FilterRow
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.SecHead

@Composable
private fun TcgCat(prefs: Prefs, open: (String) -> Unit) {
    val uriHandler = LocalUriHandler.current
    val games = rememberMoe("tcg-games") { c, cli -> c.tcgGames(cli) }.value.orEmpty()
    var sel by rememberSaveable { mutableIntStateOf(0) }
    FilterRow(listOf("すべて") + games.map { it.short }, sel) { sel = it }
    // Chip 0 is "すべて", so game chips are shifted by one. For example, sel = 2 picks games[1], and
    // sel = 0 gives getOrNull(-1) = null, which loads every game.
    val gid = games.getOrNull(sel - 1)?.id
    // The cache key carries the game id, so each filter keeps its own overview and switching chips
    // does not reuse another game's list.
    val state = rememberMoe("tcg-${gid ?: "all"}") { c, cli -> c.tcgOverview(cli, gid) }
    val ov = state.value
    // Cards can appear in several overview lists; keep each card once.
    val list = ov?.let { (it.top + it.up + it.down).distinctBy { c -> c.id } }
    when {
        // The spinner shows only while nothing has arrived. A finished load with no data falls
        // through to the empty card.
        list == null && !state.done -> Loading()
        list.isNullOrEmpty() -> EmptyCard("いまはカードの価格を読み込めなかったよ。あとでもう一度開いてね。")
        else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the first 30 distinct cards are shown.
            list.take(30).forEach { c ->
                TcgRow(c) { uriHandler.openUri(c.moeUrl) }
            }
        }
    }
    Note(
        "価格は" + tcgShop() + "の販売価格を萌え.com が毎日取得したもの（相場ではありません）。" +
            "押すと萌え.com のカードのページを開きます。",
    )
    EventsOrNull { events ->
        val list = events
            .filter { !it.over && it.kind == "tcg" }
            .sortedBy { it.start ?: "9" }
        if (list.isNotEmpty()) {
            SecHead("EVENT", "TCG のイベント")
            EventList(list, prefs, open)
        }
    }
}

@Composable
private fun TcgRow(c: TcgCard, onClick: () -> Unit) = CardBox(onClick = onClick) {
    Row {
        CardImg(c.img, 66)
        Column(Modifier
            .weight(1f)
            .padding(horizontal = 10.dp)) {
            Text(c.name, color = C.White, style = MaterialTheme.typography.titleMedium,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(listOfNotNull(c.gameName, "[${c.cardNo}]", c.rarity).joinToString("  "),
                color = C.Muted, style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            c.shop?.let {
                Text(it, color = C.Lilac, style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Text("収録 >", color = C.Muted, style = MaterialTheme.typography.labelLarge)
    }
}
