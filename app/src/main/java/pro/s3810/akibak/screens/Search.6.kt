package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import pro.s3810.akibak.api.cosplayWorks
import pro.s3810.akibak.api.figures
import pro.s3810.akibak.api.figuresSoon
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.FilterRow
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.TileGrid

@Composable
private fun CosCat(prefs: Prefs, open: (String) -> Unit) {
    val uri = LocalUriHandler.current
    EventsOrNull { events ->
        SecHead("EVENT", "コスプレのイベント", modifier = Modifier.padding(top = 0.dp))
        // Only cosplay events that are not over, earliest dateKey first.
        val e = events.filter { !it.over && (it.kind == "cosplay") }
            .sortedBy { it.dateKey }
        EventList(e, prefs, open)
    }
    // A null result, including while loading, counts as empty, so the browser link row shows until
    // works arrive.
    val cos = rememberMoe("cosplay-works") { c, k -> cosplayWorks(c, k) }.value ?: emptyList()
    SecHead("COSTUME", "作品別の衣装・ウィッグ")
    if (cos.isEmpty()) SettingGroup {
        SRow("衣装・ウィッグを萌え.com で見る", null, AkIcons.Shirt) { uri.openUri("https://xn--r8j453w.com/cosplay") }
    }
    else SettingGroup {
        cos.forEachIndexed { i, w ->
            if (i > 0) RowLine()
            // A blank look is passed as null rather than as empty text.
            SRow(w.title, w.look.takeIf { it.isNotBlank() }, AkIcons.Shirt) { uri.openUri(w.moeUrl) }
        }
    }
    Note("衣装・ウィッグは萌え.com（ブラウザ）で開きます。")
}

@Composable
private fun FigureCat() {
    val cats = FIGURE_FILTERS.map { it.second }
    var sel by rememberSaveable { mutableIntStateOf(0) }
    FilterRow(cats, sel) { sel = it }
    // sel is saved across recreation and indexes FIGURE_FILTERS directly, so it must stay within
    // that list's range.
    val cat = FIGURE_FILTERS[sel].first

    // "soon" uses its own endpoint; every other filter is passed to figures() as the category
    val load = rememberMoe(if (cat=="soon") "figures-soon" else "figures-$cat") { c,k -> if (cat=="soon") figuresSoon(c,k) else figures(c,k, cat) }
    val shown = load.value
    when {
        // Order matters: a null value before loading finishes shows the spinner, while null after
        // loading or an empty list falls through to the empty card.
        shown == null && !load.done -> Loading()
        shown.isNullOrEmpty() -> EmptyCard("いまは商品の情報を読み込めなかったよ。あとでもう一度開いてね。")
        else -> TileGrid(shown.take(30), 2, 10.dp) { f ->
            val uri = LocalUriHandler.current
            val state = figState(f.preorder)
            // A known price gives step 2 with that price; no price gives step 10 with a null
            // price.
            val (step, price) = f.price?.let { 2 to it } ?: (10 to null)
            AkCard(
                imageUrl = f.imageUrl, imageRatio = 220f / 220f, contentScale = ContentScale.Fit,
                title = f.name, subLeft = f.makerName(), pill = if (state != null) Pill(state.key, state.text) else null,
                price = price, priceStep = step,
                onClick = { uri.openUri(f.moeUrl) }
            )
        }
    }
    Note("価格は各ショップの販売価格（萌え.com が取得した時点）。押すと萌え.com の商品のページを開きます。")
}
