package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import pro.s3810.akibak.api.asmrRanking
import pro.s3810.akibak.api.toWork
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.FilterRow
import pro.s3810.akibak.ui.Note

/** ASMR のランキング期間。 */
private val ASMR_TERMS = listOf("day" to "今日", "week" to "今週", "month" to "今月")

@Composable
private fun AsmrCat(prefs: Prefs, openAsmr: (String, String) -> Unit) {
    // ASMR = DLsite のボイス/ASMR ランキングを期間ごとに引いて、上位 30 件を並べる。
    val term = rememberSaveable { mutableIntStateOf(1) }
    FilterRow(ASMR_TERMS.map { it.second }, term.intValue) { term.intValue = it }
    // The saved index picks a pair, and its code goes to the ranking call. For example, index 1
    // gives "week".
    val codeT = ASMR_TERMS[term.intValue].first
    // The key includes the term code, so each period gets its own load.
    val load = rememberMoe("asmr-$codeT") { moe, http -> asmrRanking(moe, http, codeT) }
    val items = load.value
    // The spinner shows only while nothing has arrived and loading is unfinished; a finished load
    // with null or an empty list shows the empty card.
    if (items == null && !load.done) Loading()
    else if (items.isNullOrEmpty()) EmptyCard("いまはランキングを読み込めなかったよ。あとでもう一度開いてね。")
    else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the first 30 rows are drawn.
        items.take(30).forEachIndexed { i, r ->
            // 順位が無い作品は並び順を順位として使う
            AsmrWorkRow(toWork(r), prefs, openAsmr, r.rank ?: (i + 1))
        }
    }
    // 出典を明記。
    Note(
        if (Demo.on) "ランキング（全年齢・ボイス/ASMR）から、作品名・サークル・声優・発売日だけを出しています。作品を押すと萌え.com の作品のページ、CV・サークルを押すとその人の画面を開きます。"
        else "DLsite（全年齢・ボイス/ASMR）のランキングから、作品名・サークル・声優・発売日だけを出しています。作品を押すと萌え.com の作品のページ、CV・サークルを押すとその人の画面を開きます。"
    )
}

private fun tcgShop() = if (Demo.on) "カードショップ灯台" else "遊々亭"
