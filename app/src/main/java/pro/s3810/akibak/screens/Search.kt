/*
 * Builds the search tab: a top page and one page per category. SearchScreen shows SearchTop when
 * cat is null, and otherwise an app bar, category tabs and the page that cat picks. Remote lists
 * come from rememberMoe under a string key, events come through EventsOrNull, and prefs from
 * AppStore supply the user's oshi colours for talents and events. Each filter row keeps its choice
 * as a saveable index into a constant list, and that index is mapped back to a key before loading
 * or filtering.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import org.koin.compose.koinInject
import pro.s3810.akibak.Extras
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.Product
import pro.s3810.akibak.api.Stream
import pro.s3810.akibak.api.TcgCard
import pro.s3810.akibak.api.VtTalentItem
import pro.s3810.akibak.api.asmrRanking
import pro.s3810.akibak.api.cosplayWorks
import pro.s3810.akibak.api.figures
import pro.s3810.akibak.api.figuresSoon
import pro.s3810.akibak.api.tcgGames
import pro.s3810.akibak.api.tcgOverview
import pro.s3810.akibak.api.toWork
import pro.s3810.akibak.api.vtAgencies
import pro.s3810.akibak.api.vtScheduleAll
import pro.s3810.akibak.api.vtTalents
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.Load
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.date
import pro.s3810.akibak.data.talentOshi
import pro.s3810.akibak.data.today
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.CardBox
import pro.s3810.akibak.ui.CatTabs
import pro.s3810.akibak.ui.DoorTile
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.FilterRow
import pro.s3810.akibak.ui.Grad
import pro.s3810.akibak.ui.MapPlaceholder
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.OutMark
import pro.s3810.akibak.ui.Photo
import pro.s3810.akibak.ui.Rail
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.TileGrid
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.akFonts
import pro.s3810.akibak.ui.blue
import pro.s3810.akibak.ui.denno
import pro.s3810.akibak.ui.live
import pro.s3810.akibak.ui.warn

/**
 * Both trailing slots draw only the outbound mark, for rows whose click opens a URL.
 */
internal val cosShopTrailing: @Composable () -> Unit = { OutMark() }

internal val cosWorkTrailing: @Composable () -> Unit = { OutMark() }

/**
 * Adapts ProductCard to the item-and-modifier signature that TileGrid takes in FigureCat.
 */
internal val productTile: @Composable (Product, Modifier) -> Unit = { p, m -> ProductCard(p, m) }

@Composable
fun SearchScreen(
  modifier: Modifier, cat: String?, onCat: (String?) -> Unit,
  open: (String) -> Unit, openAgency: (String) -> Unit, openTalent: (String, String) -> Unit,
  openAsmr: (String, String) -> Unit = { _, _ -> }, openExtra: () -> Unit = {},
) {
  val store: AppStore = koinInject()
  val prefs by store.state.collectAsStateWithLifecycle()
  Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
    // A null cat shows the top page. Any cat not matched below, including an unknown one, gets the
    // Akiba page.
    if (cat != null) {
      // An id missing from CAT_TABS gets the fallback title さがす.
      val title = CAT_TABS.firstOrNull { it.first == cat }?.second ?: "さがす"
      // Back clears the category, which returns to SearchTop.
      AppBar(title, "さがす", onBack = { onCat(null) })
      CatTabs(CAT_TABS, cat, onCat)
      when (cat) {
        "vtuber" -> VtuberCat(prefs, open, openAgency)
        "cos" -> CosCat(prefs, open)
        "figure" -> FigureCat()
        "asmr" -> AsmrCat(prefs, openAsmr)
        "tcg" -> TcgCat(prefs, open)
        else -> AkibaCat(prefs, open)
      }
    } else {
      SearchTop(prefs, onCat, open, openTalent, openExtra)
    }
    Spacer(Modifier.height(24.dp))
  }
}

/**
 * Door ids are the cat values that SearchScreen matches, so a new door needs a branch there and an
 * entry in CAT_TABS.
 */
val CAT_DOORS = listOf(
    Door("vtuber", "VTuber", "事務所・配信予定", Grad.Vtuber),
    Door("figure", "フィギュア", "新作・発売日", Grad.Figure),
    Door("cos", "コスプレ", "イベント・撮影会", Grad.Cos),
    Door("asmr", "ASMR", "ランキング", Grad.Asmr),
    Door("tcg", "TCG", "カードの値動き", Grad.Tcg),
    Door("akiba", "アキバ", "秋葉原のイベント", Grad.Akiba),
)

/**
 * Each pair is a cat id and its tab label. The list order is the tab order, and the label also
 * becomes the app bar title.
 */
private val CAT_TABS = listOf(
    "vtuber" to "VTuber", "cos" to "コスプレ", "figure" to "フィギュア",
    "asmr" to "ASMR", "tcg" to "TCG", "akiba" to "アキバ",
)

/**
 * The first value is what FigureCat loads: soon has its own endpoint, and every other key is sent
 * to figures() as the category.
 */
private val FIGURE_FILTERS = listOf(
    "soon" to "今月・来月", "all" to "新作の予約", "scale" to "スケール", "deformed" to "デフォルメ",
    "prize" to "プライズ", "gacha" to "ガチャ・食玩")

/**
 * Short chip labels by category key. A key missing here falls back to the repository's own label
 * in AkibaCat.
 */
private val CATEGORY_SHORT = mapOf(
    "maid" to "メイド", "pc" to "PC・家電", "hobby" to "ホビー", "anime" to "アニメ",
    "live" to "ライブ・展示", "town" to "街",
)

/** 土曜〜日曜。今日が日曜ならその日だけ */
private fun weekend(t: LocalDate): Pair<LocalDate, LocalDate> {
    // Counts the days from t to the coming Saturday, using ordinals Monday 0 to Sunday 6. A
    // Wednesday gives (5 - 2 + 7) % 7 = 3. A Saturday gives 0, so the window is that day and the
    // next.
    val toSat = (DayOfWeek.SATURDAY.ordinal - t.dayOfWeek.ordinal + 7) % 7
    // Sunday is handled on its own, because the formula would give 6 and jump to the following
    // weekend.
    return if (t.dayOfWeek == DayOfWeek.SUNDAY) t to t
    else t.plus(DatePeriod(days = toSat)) to t.plus(DatePeriod(days = toSat + 1))
}

/**
 * Both ends are inclusive and compared as dates, so an event that touches any day from a to b
 * counts, even one that started before a.
 */
private fun Event.overlaps(a: LocalDate, b: LocalDate) =
    start.date() <= b && end.date() >= a

@Composable
private fun rememberLiveSoon(): MoeLoad<List<Stream>?> {
    // 日単位でキャッシュ
    val key = "schedule-all-" + today()
    return rememberMoe(key) { client, http ->
        val a = today()
        val to = a.plus(DatePeriod(days = 2))
        // Ended and canceled streams are dropped. The sort puts live streams first, since false
        // sorts before true for !live, and then orders by start time. A null reply stays null.
        client.vtScheduleAll(http, a.toString(), to.toString())
            ?.filter { !it.ended && !it.canceled }
            ?.sortedWith(compareBy({ !it.live }, { it.startEpochSec }))
    }
}

// ───────── トップ（検索バー＋カテゴリ扉＋いまライブ＋もうすぐ発売）────────────
@Composable
private fun SearchTop(prefs: Prefs, onCat: (String) -> Unit, open: (String) -> Unit, openTalent: (String, String) -> Unit, openExtra: () -> Unit) {
    // The MutableState itself is kept so SearchTopResults can show the text as typed. q is the
    // delegate used for reading and writing here.
    val state = rememberSaveable { mutableStateOf("") }
    var q by state
    AppBar("さがす")
    SearchField(q, "イベント・タレントをさがす") { q = it }

    // Spaces, both ASCII and full-width, are removed and the text is lowercased before matching,
    // so "Ab C" is searched as "abc".
    val key = q.replace(" ", "").replace("　", "").lowercase()
    if (key.isNotEmpty()) {
        // 推しのイベントと タレント名 を一括検索
        val talentLoad = rememberMoe("vtuber-talents") { client, http -> client.vtTalents(http).takeIf { it.isNotEmpty() } }
        EventsOrNull { events ->
            SearchTopResults(talentLoad, key, state, prefs, openTalent, open, events)
        }
        // Returning here hides the category doors, WEEKEND, LIVE and SOON sections while a query is
        // typed.
        return
    }

    Spacer(Modifier.height(12.dp))
    // Each door passes its id to onCat, which opens that category page.
    DoorGrid(CAT_DOORS) { onCat(it) }
    // Extra サイトがあれば入口タイルを出す
    Extras.site?.let { s ->
        DoorTile(s.doorTitle, s.doorSub, s.doorIcon, s.doorGrad,
            Modifier.fillMaxWidth().padding(top = 8.dp), onClick = openExtra)
    }

    EventsOrNull { events -> SearchTopWeekend(onCat, prefs, open, events) }

    // ─ いまライブ（VTuber）─
    val lives = rememberLiveSoon().value ?: emptyList()
    // A null load, whether still running or failed, counts as empty, so the LIVE header appears
    // only once streams exist.
    if (lives.isNotEmpty()) {
        SecHead("LIVE", "いま配信中・もうすぐ", live) { onCat("vtuber") }
        // The rail shows at most 12 of them.
        Rail { SearchTopRail(lives, prefs) }
    }

    // ─ もうすぐ発売（フィギュア）─
    val featured = rememberMoe("figures-soon") { client, http -> client.figuresSoon(http) }.value ?: emptyList()
    // Figures follow the same rule: there is no header until a non-empty list arrives, and the
    // header's action opens the figure page.
    if (featured.isNotEmpty()) {
        SecHead("SOON", "もうすぐ発売") { onCat("figure") }
        Rail { featured.forEach { p -> ProductCard(p, Modifier.width(170.dp)) } }
    }
}

/**
 * Matches the already normalized query against events and talents. An event's text is its name,
 * its talents joined with no separator, its venue and its area, with spaces removed and
 * lowercased, and events that are over are left out. A talent matches on its name or its reading.
 * While the talent load has no value, it counts as no talents. The header count covers every
 * match, though the list below shows at most 20 talents and 40 events.
 */
@Composable
fun SearchTopResults(
    load: MoeLoad<List<VtTalentItem>?>,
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
        talents.take(20).forEach { t ->
            val oshi = talentOshi(t.agency, t.slug, t.name)
            // A registered oshi's own colour wins over the default one
            val saved = prefs.oshi.firstOrNull { it.key == oshi.key }
            // A saved oshi's colour is used in place of the default colour built by talentOshi.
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
        // The empty card appears only when both lists are empty.
        if (evts.isEmpty() && talents.isEmpty()) {
            EmptyCard("見つからなかったよ。イベント名・タレント名・会場の一部で探せるよ。")
        }
    }
}

@Composable
fun SearchTopWeekend(onSeeAll: (String) -> Unit, prefs: Prefs, onEventClick: (String) -> Unit, events: List<Event>) {
    // The window comes from weekend(), so on a Sunday it covers that day only.
    val (weekendStart, weekendEnd) = weekend(today())
    // Keeps Akiba events that are not over and touch the window, earliest start first.
    val akiba = events.filter { e -> !e.over && e.akiba && e.overlaps(weekendStart, weekendEnd) }
        .sortedBy { it.start }
        // The header and its link to the akiba page show even when no event matches.
        SecHead("WEEKEND",
            "今週末のアキバ",
            denno,
            onAll = { onSeeAll("akiba") }
        )
        if (akiba.isEmpty()) EmptyCard("今週末の秋葉原のイベントの情報はまだないよ。")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // At most three cards are shown here, and the akiba page has the full list.
            akiba.take(3).forEach { e ->
                EventCard(event = e, prefs = prefs, onClick = { onEventClick(e.id) })
            }
        }
}

@Composable
fun RowScope.SearchTopRail(list: List<Stream>, prefs: Prefs) {
    // The RowScope receiver lets this sit inside Rail, and at most 12 streams are drawn.
    list.take(12).forEach { s ->
        StreamCard(stream = s, prefs = prefs)
    }
}

@Composable
private fun VtuberCat(
    prefs: Prefs, open: (String) -> Unit, openAgency: (String) -> Unit,
) {
    // AgencyGrid accepts a null value, so the tiles show before the summaries arrive.
    val agLoad = rememberMoe("vtuber-agencies") { c, h -> c.vtAgencies(h) }
    SecHead("事務所", "事務所からさがす", denno, Modifier.padding(top = 0.dp))
    AgencyGrid(agLoad.value, prefs.oshi, openAgency)

    // Uses the same rememberLiveSoon as the top page. The section appears only with at least one
    // stream and lists up to 20.
    val soon = rememberLiveSoon().value ?: emptyList()
    if (soon.isNotEmpty()) {
        SecHead("LIVE", "配信予定", live)
        soon.take(20).forEach { StreamRow(it, prefs, false, false, false) }
        Note("配信予定は公式 YouTube チャンネルの公開情報から出しています。")
    }
    // Events with an oshi colour come first, since false sorts before true, and each group is
    // ordered by start.
    EventsOrNull { events ->
        // 色の付くイベントを先に、その中は開始順
        val vt = events.filter { !it.over && it.kind == "vtuber" }
            .sortedWith(compareBy({ colorOf(prefs, it) == null }, { it.start }))
        // Unlike on the TCG page, this header shows even with no events, and EventList then draws
        // its empty card.
        SecHead("EVENT", "VTuber のイベント")
        EventList(vt, prefs, open)
    }
}

/** イベント一覧。空なら空状態のカードを出す。 */
@Composable
private fun EventList(list: List<Event>, prefs: Prefs, open: (String) -> Unit) {
    // The empty card is drawn in addition to the Column, which then has no children.
    if (list.isEmpty()) EmptyCard("これからのイベントの情報はありません。")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        list.forEach { e -> EventCard(e, prefs) { open(e.id) } }
    }
}

@Composable
private fun CosCat(prefs: Prefs, open: (String) -> Unit) {
    val uri = LocalUriHandler.current
    EventsOrNull { events ->
        SecHead("EVENT", "コスプレのイベント", modifier = Modifier.padding(top = 0.dp))
        // Only cosplay events that are not over, earliest start first.
        val e = events.filter { !it.over && (it.kind == "cosplay") }
            .sortedBy { it.start }
        EventList(e, prefs, open)
    }
    // A null or empty load shows one fallback row that links to the shop page instead of the work
    // list.
    val cos = rememberMoe("cosplay-works") { client, http -> client.cosplayWorks(http) }.value ?: emptyList()
    SecHead("COSTUME", "作品別の衣装・ウィッグ")
    if (cos.isEmpty()) SettingGroup {
        SRow("衣装・ウィッグを萌え.com で見る", null, AkIcons.Shirt, trailing = cosShopTrailing) { uri.openUri("https://xn--r8j453w.com/cosplay") }
    }
    else SettingGroup {
        // Dividers go between rows only, not above the first row.
        cos.forEachIndexed { i, w ->
            if (i > 0) RowLine()
            // A blank look gives no subtitle, and the row opens the work's moeUrl.
            SRow(w.title, w.look.takeIf { it.isNotBlank() }, AkIcons.Shirt, trailing = cosWorkTrailing) { uri.openUri(w.moeUrl) }
        }
    }
    Note("衣装・ウィッグは萌え.com（ブラウザ）で開きます。")
}

@Composable
private fun FigureCat() {
    val cats = FIGURE_FILTERS.map { it.second }
    // An index into FIGURE_FILTERS, starting at soon. It is saveable, so the choice survives
    // recreation.
    var sel by rememberSaveable { mutableIntStateOf(0) }
    FilterRow(cats, sel) { sel = it }
    // The key picks both the cache key and the loader below, so each filter has its own entry.
    val cat = FIGURE_FILTERS[sel].first

    // "soon" uses its own endpoint; every other filter is passed to figures() as the category
    val load = rememberMoe(if (cat=="soon") "figures-soon" else "figures-$cat") { client, http -> if (cat=="soon") client.figuresSoon(http) else client.figures(http, cat) }
    val shown = load.value
    when {
        // Loading shows only while nothing has arrived. A null after the load is done, or an empty
        // list, gives the empty card; otherwise up to 30 products fill a two-column grid.
        shown == null && !load.done -> Loading()
        shown.isNullOrEmpty() -> EmptyCard("いまは商品の情報を読み込めなかったよ。あとでもう一度開いてね。")
        else -> TileGrid(shown.take(30), 2, 10.dp, productTile)
    }
    Note("価格は各ショップの販売価格（萌え.com が取得した時点）。押すと萌え.com の商品のページを開きます。")
}

/** ASMR のランキング期間。 */
private val ASMR_TERMS = listOf("day" to "今日", "week" to "今週", "month" to "今月")

@Composable
private fun AsmrCat(prefs: Prefs, openAsmr: (String, String) -> Unit) {
    // ASMR = DLsite のボイス/ASMR ランキングを期間ごとに引いて、上位 30 件を並べる。
    val term = rememberSaveable { mutableIntStateOf(1) }
    // The term starts at index 1, the weekly ranking.
    FilterRow(ASMR_TERMS.map { it.second }, term.intValue) { term.intValue = it }
    val codeT = ASMR_TERMS[term.intValue].first
    // Each term has its own cache entry.
    val load = rememberMoe("asmr-$codeT") { client, http -> client.asmrRanking(http, codeT) }
    val items = load.value
    // Uses the same three states as the figure page.
    if (items == null && !load.done) Loading()
    else if (items.isNullOrEmpty()) EmptyCard("いまはランキングを読み込めなかったよ。あとでもう一度開いてね。")
    else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Shows up to 30 rows. A row with no rank uses its position, so the third item shows 3.
        items.take(30).forEachIndexed { i, r ->
            // 順位が無い作品は並び順を順位として使う
            AsmrWorkRow(r.toWork(), prefs, openAsmr, r.rank ?: (i + 1))
        }
    }
    // 出典を明記。
    Note(
        if (Demo.on) "ランキング（全年齢・ボイス/ASMR）から、作品名・サークル・声優・発売日だけを出しています。作品を押すと萌え.com の作品のページ、CV・サークルを押すとその人の画面を開きます。"
        else "DLsite（全年齢・ボイス/ASMR）のランキングから、作品名・サークル・声優・発売日だけを出しています。作品を押すと萌え.com の作品のページ、CV・サークルを押すとその人の画面を開きます。"
    )
}

/**
 * The shop name in the notes and rows depends on Demo.on.
 */
private fun tcgShop() = if (Demo.on) "カードショップ灯台" else "遊々亭"

@Composable
private fun TcgCat(prefs: Prefs, open: (String) -> Unit) {
    val uriHandler = LocalUriHandler.current
    val games = rememberMoe("tcg-games") { client, http -> client.tcgGames(http) }.value.orEmpty()
    // Index 0 is すべて, so game i sits at index i + 1.
    var sel by rememberSaveable { mutableIntStateOf(0) }
    FilterRow(listOf("すべて") + games.map { it.short }, sel) { sel = it }
    // sel 0 gives getOrNull(-1) = null, which loads the overview for all games, and sel 2 gives
    // games[1]. An index past the end of the list also gives null.
    val gid = games.getOrNull(sel - 1)?.id
    // Each game has its own cache key, and all is used for the combined overview.
    val state = rememberMoe("tcg-${gid ?: "all"}") { client, http -> client.tcgOverview(http, gid) }
    val ov = state.value
    // Cards can appear in several overview lists; keep each card once.
    val list = ov?.let { (it.top + it.up + it.down).distinctBy { c -> c.id } }
    when {
        // Shows loading first, then the empty card for a null or empty list, and otherwise up to
        // 30 rows that each open the card's page.
        list == null && !state.done -> Loading()
        list.isNullOrEmpty() -> EmptyCard("いまはカードの価格を読み込めなかったよ。あとでもう一度開いてね。")
        else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            list.take(30).forEach { c ->
                TcgRow(c) { uriHandler.openUri(c.moeUrl) }
            }
        }
    }
    Note(
        "価格は" + tcgShop() + "の販売価格を萌え.com が毎日取得したもの（相場ではありません）。" +
            "押すと萌え.com のカードのページを開きます。",
    )
    // Unlike on the VTuber page, the event header appears only when at least one TCG event exists.
    EventsOrNull { events ->
        val list = events
            .filter { !it.over && it.kind == "tcg" }
            .sortedBy { it.start }
        if (list.isNotEmpty()) {
            SecHead("EVENT", "TCG のイベント")
            EventList(list, prefs, open)
        }
    }
}

/**
 * CardBox supplies the click target, and tcgRowContent lays out the content.
 */
@Composable
private fun TcgRow(c: TcgCard, onClick: () -> Unit) = CardBox(onClick = onClick) { tcgRowContent(c) }

@Composable
private fun tcgRowContent(card: TcgCard) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Photo(
            card.image, Grad.Tcg.pair(), AkIcons.tcg,
            Modifier.size(66.dp).clip(RoundedCornerShape(10.dp)), iconSize = 26.dp
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                card.name, color = ak.ink, fontSize = 13.sp, lineHeight = 18.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // A rarity of "-" means none; blank parts are left out of the line
            val rar = card.rarity.takeIf { it != "-" }
            // Number and rarity are joined with ・, and a rarity of - or a blank part is left out,
            // so a card with only a number shows just that number.
            val sub = listOf(card.number, rar).filter { !it.isNullOrBlank() }.joinToString(" ・ ")
            Text(sub, color = ak.muted, fontSize = 11.sp, maxLines = 1)
            // Drops the first five characters and turns hyphens into slashes, so a year-month-day
            // value is shown as month/day.
            val up = card.updated.drop(5).replace('-', '/')
            Text(tcgShop() + "の販売価格・" + up, color = ak.muted, fontSize = 11.sp, maxLines = 1)
        }
        Spacer(Modifier.width(6.dp))
        Column(horizontalAlignment = Alignment.End) {
            // Without a price, the right column shows no amount.
            card.price?.let {
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontFamily = akFonts.display, fontSize = 16.sp)) { append(yen(it)) }
                        withStyle(SpanStyle(color = ak.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)) { append("円") }
                    },
                    color = ak.ink
                )
            }
            // A positive change shows ▲+ in warn and zero shows ±0. A negative change shows ▼-
            // with the absolute value in blue, so -350 reads ▼-350.
            card.diff?.let { d ->
                val (text, color) = when {
                    d > 0 -> "▲+${yen(d)}" to warn
                    d == 0 -> "±0" to ak.muted
                    else -> "▼-${yen(-d)}" to blue
                }
                Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Positions must match the when in AkibaCat: 0 weekend, 1 month, 2 all, 3 cafe, 4 pop-up.
 */
private val AKIBA_FILTERS = listOf("今週末", "今月", "すべて", "コラボカフェ", "ポップアップ")

/** 円の金額を3桁ごとに区切る（12345 → "12,345"）。「円」と符号は呼ぶ側で付ける。 */
private fun yen(v: Int): String = "%,d".format(Locale.ROOT, v)

@Composable
private fun AkibaCat(prefs: Prefs, onSelect: (String) -> Unit) {
    val uriHandler = LocalUriHandler.current
    var filter by rememberSaveable { mutableIntStateOf(2) }      // 0=週末/1=月/2=すべて/3=カフェ/4=ポップアップ
    var catFilter by rememberSaveable { mutableStateOf<String?>(null) }   // 秋葉の種類
    // Categories come from the events repository only while its state is Load.Ready. Otherwise the
    // list is empty and the category row is hidden.
    val categories = (koinInject<EventsRepository>().state.collectAsStateWithLifecycle().value as? Load.Ready)?.categories ?: emptyList()

    FilterRow(AKIBA_FILTERS, filter) { filter = it }
    EventsOrNull { events ->
        val today = today()
        // 終了していない秋葉のイベントのみ
        val akibaOnly = events.filter { !it.over && it.akiba }
        // Only categories used by at least one current Akiba event get a chip.
        val usedCats = categories.filter { c -> akibaOnly.any { it.category == c.key } }
        if (usedCats.isNotEmpty()) {
            // null comes first and stands for すべて. A saved catFilter that is not in the list gives
            // indexOf -1, which is raised to 0.
            val catKeys = listOf<String?>(null) + usedCats.map { it.key }
            FilterRow(
                catKeys.map { k -> if (k == null) "種類：すべて" else CATEGORY_SHORT[k] ?: usedCats.first { it.key == k }.label },
                catKeys.indexOf(catFilter).coerceAtLeast(0),
            ) { catFilter = catKeys[it] }
        }

        // まず種類で絞る → 続けて期間/カテゴリのタブ
        val inCat = akibaOnly.filter { catFilter == null || it.category == catFilter }
        // The kind chip narrows first, then the period or type tab (cafe or popup for 3 and 4),
        // and the result is sorted by start.
        val list = when (filter) {
            0 -> { val (s, e) = weekend(today); inCat.filter { it.overlaps(s, e) } }
            // Month end is the 1st plus one month minus one day, so a date in a 30-day month gives
            // the 30th, and the window runs from today to that day.
            1 -> { val end = LocalDate(today.year, today.month, 1) + DatePeriod(months = 1, days = -1); inCat.filter { it.overlaps(today, end) } }
            3 -> inCat.filter { it.type == "cafe" }
            4 -> inCat.filter { it.type == "popup" }
            else -> inCat
        }.sortedBy { it.start }

        EventList(list, prefs, onSelect)
    }
    SecHead("MAP", "秋葉原の地図")
    // Opens a maps search for 秋葉原駅 through mapUrl.
    MapPlaceholder { uriHandler.openUri(mapUrl("秋葉原駅")) }
}
