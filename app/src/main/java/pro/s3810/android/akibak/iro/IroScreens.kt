/*
 * Compose screens for the age-gated section: an age gate, then a stack of pages (top, category,
 * work, my page, settings) that starts from a link path and fetches everything through IroApi.
 * IroRoot owns the stack and passes `open` and `back` down, so every screen navigates by pushing
 * or popping pages. The screens share only api.levels. IroRoot refreshes that map on entry, and
 * the screens collect it, so a change saved on a work page redraws stars and level buttons
 * everywhere. Nothing past the gate is composed until site.ageOk reads true.
 */
package pro.s3810.android.akibak.iro

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import pro.s3810.akibak.platform.PushBridge
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.CardBox
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.GroupLabel
import pro.s3810.akibak.ui.Live
import pro.s3810.akibak.ui.LineChip
import pro.s3810.akibak.ui.MiniSelect
import pro.s3810.akibak.ui.Moe
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.OutMark
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.Warn
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle

// 色萌え（18歳以上向けの別サイト）：年齢確認・トップ・カテゴリ・作品・マイページ・設定。

/** 通知やお知らせの path（…/work/{cat}/{id}、…/cat/{key}）からはじめのページを決める。それ以外はトップ。 */
internal fun pageOf(path: String): Page {
    // The query is cut off and empty segments are dropped, so "/x/work/voice/123?ref=a" becomes
    // ["x","work","voice","123"].
    val p = path.substringBefore('?').split('/').filter { it.isNotEmpty() }
    // Whichever of "work" or "cat" comes first decides the page, so "/cat/a/work/b/c" opens
    // category "a".
    val i = p.indexOfFirst { it == "work" || it == "cat" }
    return when {
        // A work page needs two segments after "work". In the example above i is 1 and the size is
        // 4, which is more than 3, so the page is Work("voice","123",""). A bare "/work/voice"
        // falls through to Home.
        i >= 0 && p[i] == "work" && p.size > i + 2 -> Page.Work(p[i + 1], p[i + 2], "")
        // The display name is left empty, so the bar shows the site title until a name is passed
        // in.
        i >= 0 && p[i] == "cat" && p.size > i + 1 -> Page.Cat(p[i + 1], "")
        else -> Page.Home
    }
}

/**
 * This serves both as the bar title and as the back label of the page pushed on top; empty names
 * fall back to the site title.
 */
private fun Page.title(): String = when (this) {
    Page.Home -> "色萌え"
    is Page.Cat -> name.ifEmpty { "色萌え" }
    is Page.Work -> title.ifEmpty { "色萌え" }
    Page.Settings -> "色萌えの設定"
    Page.Mine -> "マイページ"
}

@Composable
fun IroRoot(site: IroSite, api: IroApi, path: String, onBack: () -> Unit) {
    // The rest of IroRoot is not composed until this reads true.
    val age by site.ageOk.collectAsStateWithLifecycle()
    // 未確認なら年齢確認だけ。「いいえ」は元の画面へ戻る。
    if (!age) { AgeGate(onOk = { site.setAgeOk() }, onNo = onBack); return }

    // The stack is remembered per path, so a new path resets it to a single page, while
    // recomposition with the same path keeps it.
    var stack by remember(path) { mutableStateOf(listOf(pageOf(path))) }
    // Assigning a new list, rather than mutating one, is what triggers recomposition.
    val open: (Page) -> Unit = { stack = stack + it }
    // 最初のページで戻ると色萌えを閉じる。
    val back: () -> Unit = { if (stack.size > 1) stack = stack.dropLast(1) else onBack() }
    // System back and the bar's back button both go through `back`, so they pop the same stack.
    BackHandler(onBack = back)
    // 星とレベルの表示用に、入ったら推しのマップを取り直す。
    LaunchedEffect(api) { api.refreshOshi() }
    // This is the title of the page underneath; with one page on the stack the label is "さがす".
    val backLabel = stack.getOrNull(stack.size - 2)?.title() ?: "さがす"
    // Only the top page is composed, so a page uncovered by a pop enters composition again and its
    // Loaded fetch runs again.
    when (val page = stack.last()) {
        Page.Home -> IroHome(api, backLabel, open, back)
        is Page.Cat -> IroCat(api, page, backLabel, open, back)
        is Page.Work -> IroWork(api, page, backLabel, back)
        Page.Mine -> IroMine(api, backLabel, open, back)
        Page.Settings -> IroSettings(site, api, backLabel, back)
    }
}

/** ページの枠：上のバーと縦スクロール。 */
@Composable
private fun IroPage(
    title: String, back: String, onBack: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // The app bar sits inside the scrolling column and scrolls away with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        AppBar(title, back, onBack, trailing)
        content()
        // The navigation-bar inset plus 24dp keeps the last item clear of the system bar.
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
}

/** 読み込み中はくるくる、読めなければ空表示、読めたら content。key が変われば読み直す。 */
@Composable
private fun <T> Loaded(key: Any?, load: suspend () -> T?, content: @Composable (T) -> Unit) {
    // The pair starts as (false, null) and becomes (true, result) once load returns. produceState
    // does not reset on a key change, so the previous value stays shown until the new load
    // finishes.
    val st by produceState<Pair<Boolean, T?>>(false to null, key) { value = true to load() }
    val (done, v) = st
    // A loaded value wins first; a finished load that gave null shows the error card; anything
    // else shows the spinner.
    when {
        v != null -> content(v)
        done -> EmptyCard("読み込めませんでした。電波のよい場所で、もう一度ためしてね。")
        else -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
    }
}

@Composable
private fun AgeGate(onOk: () -> Unit, onNo: () -> Unit) = IroPage("色萌え", "さがす", onNo) {
    SettingGroup {
        Column(Modifier.padding(16.dp)) {
            Text("18歳以上の方のためのページです", style = displayStyle(17.sp, ak.ink))
            Text("ボイス・ゲーム・同人・AV など、成人向けの作品をあつかいます。あなたは18歳以上ですか？",
                Modifier.padding(top = 6.dp), color = ak.muted, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
    // This only calls onOk; the gate stays until site.ageOk emits true.
    PillButton("はい、18歳以上です", Modifier.fillMaxWidth().padding(top = 14.dp), filled = true, onClick = onOk)
    PillButton("いいえ（もどる）", Modifier.fillMaxWidth().padding(top = 8.dp), onClick = onNo)
}

// セールの帯。押すとセールのページを外で開く。
@Composable
private fun SaleBanner(sale: Sale) {
    val uri = LocalUriHandler.current
    SettingGroup(Modifier.padding(top = 10.dp)) {
        // A blank sub and a null end are each dropped. With end "X" and no sub the line reads "X
        // まで"; with neither it is empty.
        SRow(sale.title, listOfNotNull(sale.sub.ifBlank { null }, sale.end?.let { "$it まで" }).joinToString(" ・ "),
            AkIcons.Ticket, trailing = { OutMark() }, onClick = { uri.openUri(sale.url) })
    }
}

// 作品 1 件。推しが関わる作品は星、推しに登録済みなら塗りの星。
@Composable
private fun CardRow(c: Card, levels: Map<String, String>, onClick: (() -> Unit)?) {
    CardBox(Modifier.padding(top = 8.dp), onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The 30dp rank column appears only when a rank exists, so unranked rows start flush.
            c.rank?.let { Text("$it", Modifier.width(30.dp), style = displayStyle(16.sp, Moe)) }
            Column(Modifier.weight(1f)) {
                Text(c.title, color = ak.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                    lineHeight = 19.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Blank store or author text is dropped so no stray separator appears.
                Text(listOf(c.store, c.by).filter { it.isNotBlank() }.joinToString(" ・ "),
                    color = ak.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The discount shows only when off is above zero, and parsing gives zero when
                    // it is absent.
                    if (c.off > 0) Text("${c.off}%OFF", color = Warn, fontSize = 12.sp, fontWeight = FontWeight.Black)
                    c.date?.let { Text(it, color = ak.muted, fontSize = 12.sp) }
                }
            }
            // The outline star means the card names at least one target; it turns filled when any
            // of those targets' keys is present in levels.
            if (c.oshi.isNotEmpty()) Icon(if (c.oshi.any { it.key in levels }) AkIcons.StarFill else AkIcons.Star,
                "推し", Modifier.size(18.dp), Moe)
        }
    }
}

@Composable
private fun Sections(sections: List<Section>, levels: Map<String, String>, open: (Page) -> Unit) {
    sections.forEach { s ->
        Text(s.title, Modifier.padding(top = 18.dp), style = displayStyle(16.sp, ak.ink))
        // The card title is carried into the page so the bar shows it before the work loads.
        s.items.forEach { c -> CardRow(c, levels) { open(Page.Work(c.cat, c.id, c.title)) } }
    }
}

@Composable
private fun IroHome(api: IroApi, backLabel: String, open: (Page) -> Unit, back: () -> Unit) {
    // Collecting the shared map lets stars update after a level change made on a work page.
    val levels by api.levels.collectAsStateWithLifecycle()
    // This is fetched once each time the top page enters composition, and the badge stays hidden
    // at zero.
    val unread by produceState(0) { value = api.newsCount() }
    IroPage("色萌え", backLabel, back, trailing = {
        BadgedBox(badge = { if (unread > 0) Badge(containerColor = Live) { Text("$unread") } }) {
            RoundButton(AkIcons.Heart, "マイページ") { open(Page.Mine) }
        }
        Spacer(Modifier.width(8.dp))
        RoundButton(AkIcons.Gear, "色萌えの設定") { open(Page.Settings) }
    }) {
        // A constant key means the top page loads once while it stays composed.
        Loaded(Unit, { api.home() }) { h ->
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                h.cats.forEach { (key, name) -> PillButton(name, small = true) { open(Page.Cat(key, name)) } }
            }
            h.sale?.let { SaleBanner(it) }
            h.sections.forEach { (cat, s) ->
                SecHead(h.cats.find { it.first == cat }?.second ?: cat, s.title, modifier = Modifier.padding(top = 12.dp)) {
                    open(Page.Cat(cat, h.cats.find { it.first == cat }?.second ?: ""))
                }
                s.items.forEach { c -> CardRow(c, levels) { open(Page.Work(c.cat, c.id, c.title)) } }
            }
        }
    }
}

@Composable
private fun IroCat(api: IroApi, page: Page.Cat, backLabel: String, open: (Page) -> Unit, back: () -> Unit) {
    val levels by api.levels.collectAsStateWithLifecycle()
    val uri = LocalUriHandler.current
    IroPage(page.title(), backLabel, back) {
        // Keying on the category key reloads when a different category replaces this one.
        Loaded(page.key, { api.cat(page.key) }) { c ->
            c.sale?.let { SaleBanner(it) }
            Sections(c.sections, levels, open)
            c.url?.let { u ->
                SettingGroup(Modifier.padding(top = 16.dp)) {
                    // The name from the server takes precedence over the one carried in the page.
                    SRow("${c.name.ifEmpty { page.name }}をもっと見る", "ストアのページを開きます", AkIcons.Shop,
                        trailing = { OutMark() }, onClick = { uri.openUri(u) })
                }
            }
        }
    }
}

@Composable
private fun IroWork(api: IroApi, page: Page.Work, backLabel: String, back: () -> Unit) {
    val levels by api.levels.collectAsStateWithLifecycle()
    val uri = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // 推しのレベル変更。null は解除。変更中は押せない。
    val pick: (Target, String?) -> Unit = { t, k ->
        if (!busy.value) {
            busy.value = true
            scope.launch {
                // The level path hands err and busy to setOshiLevel, while removal sets err from
                // the result and clears busy itself.
                if (k != null) setOshiLevel(api, t, k, err, busy)
                else { err.value = !api.setLevel(t, null); busy.value = false }
            }
        }
    }
    IroPage(page.title(), backLabel, back) {
        // Keying on both parts reloads if either the category or the id changes.
        Loaded(page.cat to page.id, { api.work(page.cat, page.id) }) { w ->
            CardRow(w.card, levels, null)
            if (w.genres.isNotEmpty()) FlowRow(Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                w.genres.forEach { LineChip(it) }
            }
            w.sale?.let { Text(it, Modifier.padding(top = 10.dp), color = Warn, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            if (w.people.isNotEmpty()) GroupLabel("出演・制作")
            // The error line stays until the next pick overwrites err.
            if (err.value) Text("推しを保存できませんでした。もう一度ためしてね。", color = Warn, fontSize = 12.sp)
            SettingGroup {
                w.people.forEachIndexed { i, p ->
                    if (i > 0) RowLine()
                    // The target uses the page's category, not the card's, and its key is what the
                    // levels lookup uses.
                    val t = Target(page.cat, p.role, p.name)
                    val cur = levels[t.key]
                    // The outward mark and the tap action appear only for people with a URL.
                    SRow(p.name, p.label, trailing = p.url?.let { { OutMark() } }, onClick = p.url?.let { u -> { uri.openUri(u) } })
                    FlowRow(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The current level is drawn filled, and tapping it again sends the same
                        // level once more.
                        LEVELS.forEach { (k, label) -> PillButton(label, filled = cur == k, small = true) { pick(t, k) } }
                        // The remove button appears only when this person already has a level.
                        if (cur != null) PillButton("はずす", small = true, ghost = true) { pick(t, null) }
                    }
                }
            }
            SettingGroup(Modifier.padding(top = 16.dp)) {
                SRow("作品のページを開く", w.card.store, AkIcons.Shop, trailing = { OutMark() }, onClick = { uri.openUri(w.card.url) })
            }
        }
    }
}

@Composable
private fun IroMine(api: IroApi, backLabel: String, open: (Page) -> Unit, back: () -> Unit) {
    // me() gives null when no device id exists, and the list below shows the empty card both then
    // and while loading.
    val me by produceState<Pair<Settings, List<MyOshi>>?>(null) { value = api.me() }
    // 開いた時点の未読を出してから、既読にする。
    val news by produceState<List<NewsItem>?>(null) { value = api.news(); api.markRead() }
    IroPage("マイページ", backLabel, back) {
        GroupLabel("わたしの推し", top = 2.dp)
        val oshi = me?.second.orEmpty()
        if (oshi.isEmpty()) EmptyCard("まだ推しがいません。作品のページで、出演者やサークルにレベルをつけてね。")
        else SettingGroup {
            oshi.forEachIndexed { i, o ->
                if (i > 0) RowLine()
                SRow(o.target.name, levelLabel(o.level) ?: o.level, AkIcons.Star)
            }
        }
        GroupLabel("推しの新作")
        val list = news.orEmpty()
        if (list.isEmpty()) EmptyCard("推しの新作はまだありません。")
        else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            list.forEach { n ->
                CardBox(onClick = { open(pageOf(n.path).let { if (it is Page.Work) it.copy(title = n.title) else it }) }) {
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Unread titles use the heavier Black weight, and read ones drop to
                            // Bold.
                            Text(n.title, color = ak.ink, fontSize = 13.5.sp,
                                fontWeight = if (n.read) FontWeight.Bold else FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // An unknown level value is shown as its raw text.
                            Text("${n.name} ・ ${levelLabel(n.level) ?: n.level}", color = ak.muted, fontSize = 12.sp, maxLines = 1)
                        }
                        // 未読の印。
                        if (!n.read) Box(Modifier.padding(start = 8.dp).size(9.dp).clip(CircleShape).background(Live))
                    }
                }
            }
        }
    }
}

// 設定の選択肢（値→表示）。先頭が既定値。
private val SHOW = listOf("hide" to "かくす", "show" to "見せる")
private val URGENT = listOf("none" to "知らせない", "saioshi" to "最推しだけ", "oshi" to "推し以上")
private val YURU = listOf("week" to "週1回", "day" to "1日1回")

// 設定 1 項目：見出しと選択肢。
@Composable
private fun Pick(title: String, options: List<Pair<String, String>>, value: String, onPick: (String) -> Unit) {
    SRow(title)
    // A value not found among the options gives -1, which is shown as the first option without
    // sending anything.
    MiniSelect(options.map { it.second }, options.indexOfFirst { it.first == value }.coerceAtLeast(0)) { i -> onPick(options[i].first) }
}

@Composable
private fun IroSettings(site: IroSite, api: IroApi, backLabel: String, back: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The State object itself is kept, not its value, because syncPush receives it.
    val token = PushBridge.token.collectAsStateWithLifecycle()
    val push by site.pushOn.collectAsStateWithLifecycle()
    // These starting values match the fallbacks me() uses for missing fields.
    val settings = remember { mutableStateOf(Settings("hide", "none", "week", false)) }
    val deleted = remember { mutableStateOf(false) }
    // This runs once per entry, and a null result from me() leaves the defaults in place.
    LaunchedEffect(Unit) { api.me()?.let { settings.value = it.first } }
    val s = settings.value
    // 1 項目の変更。保存できた時だけ画面に反映する。
    fun set(key: String, value: String, apply: (Settings) -> Settings) {
        // apply reads settings.value at completion time, not the captured s, so two quick changes
        // do not overwrite each other.
        scope.launch { if (api.setSetting(key, value)) settings.value = apply(settings.value) }
    }
    IroPage("色萌えの設定", backLabel, back) {
        SettingGroup {
            // The switch follows site.pushOn, which is updated first. The server's answer from
            // setSetting is not checked, and syncPush runs after it.
            SRow("通知", "推しの新作をお知らせします", AkIcons.Bell, on = push, onChange = { on ->
                site.setPush(on)
                scope.launch {
                    api.setSetting("push", on.toString())
                    syncPush(on, api, token)
                }
            })
        }
        GroupLabel("届け方")
        SettingGroup {
            Pick("表紙", SHOW, s.show) { v -> set("show", v) { it.copy(show = v) } }
            RowLine()
            Pick("新作をすぐ知らせる", URGENT, s.urgent) { v -> set("urgent", v) { it.copy(urgent = v) } }
            RowLine()
            // The server key is "yuru_freq", the same name me() reads it from.
            Pick("ゆる推しのまとめ", YURU, s.yuru) { v -> set("yuru_freq", v) { it.copy(yuru = v) } }
        }
        PillButton("サーバーの記録をすべて消す", Modifier.fillMaxWidth().padding(top = 16.dp), color = Warn) {
            // The deleted and settings states are handed over so the result can be shown on this
            // screen.
            scope.launch { deleteAllAndReset(api, site, deleted, settings) }
        }
        // The note switches text once deleted becomes true.
        Note(if (deleted.value) "消しました。推し・既読・通知の登録はもう残っていません。"
            else "推し・既読・通知の登録をサーバーから消して、設定を最初に戻します。")
    }
}
