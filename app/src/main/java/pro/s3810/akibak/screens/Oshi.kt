package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.api.AgencySummary
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.vtAgencies
import pro.s3810.akibak.api.vtTalents
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.COLOR_CHOICES
import pro.s3810.akibak.data.OSHI_CHOICES
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.data.asmrOf
import pro.s3810.akibak.data.isAsmrKey
import pro.s3810.akibak.data.oshiByTier
import pro.s3810.akibak.data.oshiOf
import pro.s3810.akibak.data.talentOf
import pro.s3810.akibak.data.talentOshi
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.Avatar
import pro.s3810.akibak.ui.Denno
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Grad
import pro.s3810.akibak.ui.Hint
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.Seg
import pro.s3810.akibak.ui.Swatch
import pro.s3810.akibak.ui.TierDiagram
import pro.s3810.akibak.ui.TierMark
import pro.s3810.akibak.ui.TileGrid
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.moe
import pro.s3810.akibak.ui.warn

/** シート上部のつまみ */
internal val oshi_pullHandle: @Composable () -> Unit = {
    Box(
        Modifier
            .padding(top = 8.dp, bottom = 12.dp)
            .size(width = 44.dp, height = 5.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(ak.line),
    )
}

internal val oshi_calendarLink: @Composable () -> Unit = {
    Text("カレンダーで見る ›", color = ak.muted, fontSize = 12.sp)
}

/**
 * The RowScope receiver lets this fill a button's content slot. The warn colour and bold weight
 * set this destructive action apart from the neutral OK label.
 */
internal val oshi_unfollowBtn: @Composable RowScope.() -> Unit = {
    Text("推しから外す", color = warn, fontWeight = FontWeight.Bold)
}

internal val oshi_okBtn: @Composable RowScope.() -> Unit = { Text("わかった") }

internal val oshi_tooManyTitle: @Composable () -> Unit = { Text("最推しが多いと通知が増えます") }

/**
 * This copy promises immediate one-by-one alerts for 最推し and batched single alerts for 推し, so it
 * must change if notification grouping changes.
 */
internal val oshi_tooManyText: @Composable () -> Unit = {
    Text("最推しは1件ずつすぐに知らせるよ。多すぎるときは「推し」にすると、出してよい時間ごとにまとめて1通になるよ。")
}

private val GENRES = listOf(
    Door("vtuber", "VTuber", "事務所から", Grad.Vtuber),
    Door("cos",  "コスプレ", "ジャンル", Grad.Cos),
    Door("tcg",  "TCG", "カード", Grad.Tcg),
    Door("asmr", "ASMR", "CV・サークル", Grad.Asmr),
)

/** 推しの subline: ASMRはCV/サークル、VTはタレントなら所属（事務所名）が引けて出る */
fun oshiSub(o: Oshi): String = when {
    o.key.startsWith("cv:") -> "ASMR の CV（声優）"
    o.key.startsWith("circle:") -> "ASMR のサークル"
    o.key.startsWith("talent:") -> {
        val t = talentOf(o.key)
        // If talentOf finds nothing, or no agency in VT_AGENCIES matches "agency:" plus the
        // talent's first value, the subline falls back to "タレント".
        VT_AGENCIES.firstOrNull { it.key == "agency:${t?.first}" }?.name ?: "タレント"
    }
    o.key.startsWith("agency:") -> "事務所ぜんぶ"
    o.key.startsWith("game:") -> "カード"
    else -> "ジャンル"
}

/** "#RRGGBB" / "RRGGBB" を不透明な Color に。6桁の16進でなければ null */
fun parseHex(hex: String?): Color? =
    hex?.removePrefix("#")
        ?.takeIf { it.length == 6 }
        ?.toLongOrNull(16)
        ?.let { Color(it or 0xFF000000) }

@Composable
fun OshiScreen(
    modifier: Modifier,
    open: (String) -> Unit,
    openAgency: (String) -> Unit,
    openTalent: (String, String) -> Unit,
    openAsmr: (String, String) -> Unit = { _, _ -> }
) {
    // 0 = わたしの推し / 1 = 推しをさがす（既定はわたしの推し）
    var tab by rememberSaveable { mutableStateOf(0) }
    // Padding comes after verticalScroll, so the scroll area fills the full width while the
    // content stays inset by 16dp.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        AppBar(
            title = "推し",
            trailing = {
                // “推しを足す” はマイ推しのときだけ（さがすタブへ送る）
                if (tab == 0) RoundButton(AkIcons.plus, "推しを足す") { tab = 1 }
            },
        )
        // The label order must match the tab values: index 0 is my oshi and index 1 is find, and
        // the same numbers are checked in the AppBar and below.
        Seg(listOf("わたしの推し", "推しをさがす"), tab) { tab = it }
        // onFind switches to the find tab, just like the AppBar plus button.
        if (tab == 0) MyOshi(open = open, onFind = { tab = 1 }, openAsmr = openAsmr)
        else FindOshi(openAgency = openAgency, openTalent = openTalent, openAsmr = openAsmr)
        // The bottom gap sits inside the scrolled column, so the last item never ends flush with
        // the bottom edge.
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun MyOshi(open: (String) -> Unit, onFind: () -> Unit, openAsmr: (String, String) -> Unit) {
    val store = koinInject<AppStore>()
    val cur = store.state.collectAsStateWithLifecycle()
    val st = myOshiPrefs(cur)
    val showOshi = LocalOshiSheet.current
    val byTier = st.oshiByTier()
    val asmr = byTier.filter { isAsmrKey(it.key) }
    // 通常の推しは ASMR 以外
    val nonAsmr = byTier - asmr.toSet()
    // The empty card does not return early, so the tier guide and event lists below still render.
    if (byTier.isEmpty()) {
        Spacer(Modifier.height(14.dp))
        EmptyCard("まだ推しがいないよ。「推しをさがす」から事務所・タレント・ジャンルを選んでね。")
        Spacer(Modifier.height(10.dp))
        PillButton("推しをさがす", Modifier.fillMaxWidth(), true, onClick = onFind)
    }
    // Sections run from the last declared Tier to the first, and a tier with no entries gets no
    // header.
    Tier.values().reversed().forEach { tier ->
        val list = nonAsmr.filter { it.tier == tier }
        if (list.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TierMark(tier, 14)
                Spacer(Modifier.width(8.dp))
                Text(tier.label, Modifier.weight(1f), style = displayStyle(15.sp, ak.ink))
                Text("${list.size}件", color = ak.muted, fontSize = 12.sp)
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                list.forEach { o ->
                    OshiRowCard(o.name, oshiSub(o), Color(o.color), { showOshi(o) }) {
                        TierMark(o.tier, 13)
                        Spacer(Modifier.width(4.dp))
                        Icon(AkIcons.chev, null, Modifier.size(16.dp), tint = ak.muted)
                    }
                }
            }
        }
    }
    if (asmr.isNotEmpty()) {
        Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(AkIcons.asmr, null, Modifier.size(15.dp), tint = moe)
            Spacer(Modifier.width(8.dp))
            Text("ASMR の CV・サークル", Modifier.weight(1f), style = displayStyle(15.sp, ak.ink))
            Text("${asmr.size}件", color = ak.muted, fontSize = 12.sp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            asmr.forEach { o ->
                OshiRowCard(o.name, oshiSub(o) + "・" + o.tier.label, Color(o.color), { showOshi(o) }) {
                    TierMark(o.tier, 13)
                    Spacer(Modifier.width(4.dp))
                    Icon(AkIcons.chev, null, Modifier.size(16.dp), tint = ak.muted)
                }
            }
        }
        // 推しの CV・サークルの新作 ASMR
        AsmrNewSection(st, openAsmr, 10)
    }

    SecHead("段階", "段階と通知の量")
    TierDiagram()
    Note("ハートを押すと段階が変わります。色は推しを押して選べます。")
    EventsOrNull { events ->
        Spacer(Modifier.height(16.dp))
        myOshiEvents(cur, open, events)
        Spacer(Modifier.height(8.dp))
    }
}

// Upcoming events that belong to one of the user's oshi, in sorted order.
@Composable
private fun myOshiEvents(cur: State<Prefs>, onOpenEvent: (String) -> Unit, events: List<Event>) {
    // Finished events are dropped, and so are events that no oshi matches. sortedBy is stable, so
    // events with the same date keep their input order.
    val oshiEvents = events.filter { !it.over && cur.value.oshiOf(it) != null }.sortedBy { it.start }
    // With no matches, even the section header is skipped.
    if (oshiEvents.isNotEmpty()) {
        SecHead("EVENT", "推しの予定（${oshiEvents.size}件）")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            oshiEvents.forEach { e -> EventCard(e, cur.value) { onOpenEvent(e.id) } }
        }
    }
}

@Composable
fun OshiRowCard(
    name: String,
    sub: String,
    color: Color,
    onClick: (() -> Unit)?,
    trailing: @Composable () -> Unit
) {
    // Clip comes before the background and the click handler, so both the fill and the press
    // ripple keep the 16dp rounded corners. Padding comes last, so it adds space inside the border
    // without shrinking the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ak.surface)
            .border(1.5.dp, ak.line, RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(onClickLabel = name) { onClick() } else Modifier)
            .padding(start = 9.dp, top = 9.dp, end = 10.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(name, color, 42.dp, true)
        Spacer(Modifier.width(11.dp))
        // The weight gives the text whatever width is left after the trailing content, so long
        // names end in an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(name, color = ak.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, color = ak.muted, fontSize = 11.5.sp, maxLines = 1)
        }
        trailing()
    }
}

// 幅0の文字を ? に置き換える
private fun fixGlyph(s: String): String = s.replace("﻿", "?").replace("​", "?").replace("‍", "?")

// 画像データベースの1件
data class AdImage(
    val id: String,
    val title: String,
    val artist: String,
    val kind: String,
    val rating: String,
    val tags: List<String>,
    val url: String,
    val thumb: String,
)

@Composable
private fun FindOshi(openAgency: (String) -> Unit, openTalent: (String, String) -> Unit, openAsmr: (String, String) -> Unit) {
    val store = koinInject<AppStore>()
    val pref by store.state.collectAsStateWithLifecycle()

    // 検索語と絞り込みジャンルは画面を離れても残す
    var query by rememberSaveable { mutableStateOf("") }
    var genre by rememberSaveable { mutableStateOf<String?>(null) }

    // 全タレント一覧（空なら null）。検索は端末側で絞る
    val talents = rememberMoe("vtuber-talents") { c, h -> c.vtTalents(h).takeIf { it.isNotEmpty() } }
    // Vtuber事務所一覧
    val agencies = rememberMoe("vtuber-agencies") { c, h -> c.vtAgencies(h) }

    Spacer(Modifier.height(12.dp))
    SearchField(query, "事務所・タレント・声優・サークルで検索") { query = it }

    val q = query.replace(" ","").replace("　","").lowercase()
    if (q.isNotEmpty()) {
        val kinds = OSHI_CHOICES.filter { it.name.lowercase().contains(q) }
        val hits = (talents.value ?: emptyList()).filter {
            it.name.replace(" ","").lowercase().contains(q) || it.reading.orEmpty().replace(" ","").lowercase().contains(q)
        }
        SecHead("検索", "「$query」の結果")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // 名前の一致した推し候補。事務所だけタップで事務所画面へ
            kinds.forEach { o ->
                val tap = if (o.key.startsWith("agency:")) ({ openAgency(o.key.removePrefix("agency:")) }) else null
                OshiRowCard(o.name, oshiSub(o), Color(pref.oshi.firstOrNull { it.key == o.key }?.color ?: o.color), onClick = tap) { OshiHeart(o) }
            }
            // 名前か読みの一致したタレント（最大60件）
            hits.take(60).forEach { t ->
                val o = talentOshi(t.agency, t.slug, t.name)
                OshiRowCard(t.name, "${t.agencyName}・${t.group}", Color(pref.oshi.firstOrNull { it.key == o.key }?.color ?: o.color),
                    onClick = { openTalent(t.agency, t.slug) }) { OshiHeart(o) }
            }
            if (talents.value == null && !talents.done) Loading()
            // ASMRの人物名でも引く
            val asmrHit = AsmrPeopleHits(query.trim(), pref, openAsmr)
            if (kinds.isEmpty() && hits.isEmpty() && !asmrHit && talents.done)
                EmptyCard("見つからなかったよ。名前の一部や読み（ローマ字）でも探せるよ。")
        }
        return
    }

    // ジャンル選択（同じものをもう一度押すと解除）
    SecHead("GENRE", "ジャンルで推す")
    DoorGrid(GENRES, 2, onDoor = { id -> genre = if (genre == id) null else id })

    if (genre == "asmr") AsmrFind(pref, openAsmr)

    val items = when (genre) {
        "vtuber" -> VT_AGENCIES
        "tcg" -> OSHI_CHOICES.filter { it.key.startsWith("game:") }
        "cos" -> OSHI_CHOICES.filter { it.key.startsWith("kind:") }
        else -> emptyList()
    }
    if (items.isNotEmpty()) {
        Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items.forEach { o ->
                OshiRowCard(o.name, oshiSub(o), Color(pref.oshi.firstOrNull { it.key == o.key }?.color ?: o.color), null) { OshiHeart(o, on = true) }
            }
        }
    }

    // 事務所一覧
    SecHead("事務所", "事務所から", Denno)
    AgencyGrid(agencies.value, pref.oshi, openAgency)
    Note("タレントは上の検索か、事務所の画面から推せるよ。")
}

/** Grid of known agencies, each paired with its summary (if loaded) and marked when followed. */
@Composable
fun AgencyGrid(list: List<AgencySummary>?, oshi: List<Oshi>, openAgency: (String) -> Unit) {
    // Tiles follow VT_AGENCIES order. Summaries are matched by bare slug, so the "agency:" prefix
    // is stripped. A null list gives every tile a null summary, and summaries with no VT_AGENCIES
    // entry get no tile.
    val items = VT_AGENCIES.map { e -> e to list?.firstOrNull { it.slug == e.key.removePrefix("agency:") } }
    TileGrid(items, 3) { (e, ag), modifier ->
        val o = oshi.firstOrNull { it.key == e.key }
        Box(
            modifier
                .clip(RoundedCornerShape(16.dp))
                .background(ak.surface)
                .border(1.5.dp, ak.line, RoundedCornerShape(16.dp))
                .clickable(onClickLabel = e.name, role = Role.Button, onClick = { agencyGridItemClick(openAgency, e) }),
            contentAlignment = Alignment.TopStart,
        ) {
            // The summary's colour wins. The static colour is used when there is no summary or
            // parseHex yields null.
            val color = parseHex(ag?.color) ?: Color(e.color)
            Column(
                Modifier.fillMaxWidth().padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Avatar(e.name, color, size = 56.dp)
                Text(e.name, color = ak.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A single space while the summary is missing keeps the count line's height, so
                // loaded and unloaded tiles stay the same size.
                Text(ag?.let { "${it.talents}人" } ?: " ", color = ak.muted, fontSize = 10.5.sp)
            }
            // Drawn after the column so the mark sits over the top-right corner.
            if (o != null) Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) { TierMark(o.tier, 11) }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OshiSheet(
    choice: Oshi,
    onDismiss: () -> Unit,
    onCalendar: () -> Unit,
    openAgency: (agencyId: String) -> Unit,
    openTalent: (agencyId: String, talentId: String) -> Unit,
    openAsmr: (role: String, name: String) -> Unit = { _, _ -> },
) {
    val store: AppStore = koinInject()
    // Recomposes whenever the store state changes, and collection pauses while the lifecycle is
    // below STARTED.
    val prefs by store.state.collectAsStateWithLifecycle()
    // Null when choice is not followed, so the sheet follows the latest store state.
    val follow = prefs.oshi.find { it.key == choice.key }
    // The too-many-最推し dialog; OshiSheetContent sets it when setTier reports the fourth 最推し.
    val tooMany = remember { mutableStateOf(false) }
    // With skipPartiallyExpanded the sheet opens fully expanded and has no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ak.surface,
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        dragHandle = oshi_pullHandle,
    ) {
        // Each navigation action calls onDismiss before the target callback, so the sheet's
        // dismissal is requested before navigating.
        OshiSheetContent(
            current = follow,
            oshi = choice,
            store = store,
            onClose = onDismiss,
            tooMany = tooMany,
            onSchedule = { onDismiss(); onCalendar() },
            onOpenAsmr = { role, name -> onDismiss(); openAsmr(role, name) },
            onOpenTalent = { agencyId, talentId -> onDismiss(); openTalent(agencyId, talentId) },
            onOpenAgency = { agencyId -> onDismiss(); openAgency(agencyId) },
        )
    }

    // The dialog is composed outside the sheet and shows only while tooMany is true; every
    // close path resets the flag.
    if (tooMany.value) {
        AlertDialog(
            onDismissRequest = { tooMany.value = false },
            confirmButton = { TextButton(onClick = { tooMany.value = false }, content = oshi_okBtn) },
            title = oshi_tooManyTitle,
            text = oshi_tooManyText,
        )
    }
}

private fun openAsmrPage(
    onPick: (String, String) -> Unit,
    pair: Pair<String, String>,
) {
    onPick(pair.first, pair.second)
}

private fun openTalentPage(
    onPick: (String, String) -> Unit,
    pair: Pair<String, String>,
) {
    onPick(pair.first, pair.second)
}

/** Passes the oshi key to the agency callback without its "agency:" prefix. */
private fun openAgencyPage(
    openAgency: (String) -> Unit,
    oshi: Oshi,
) {
    // A key without the prefix passes through unchanged, since removePrefix returns the string as
    // is when it doesn't match.
    openAgency(oshi.key.removePrefix("agency:"))
}

private fun selectColor(
    store: AppStore,
    oshi: Oshi,
    argb: Long,
) {
    store.setOshiColor(oshi.key, argb)
}

private fun myOshiPrefs(prefs: State<Prefs>): Prefs = prefs.value

private fun findOshiPrefs(prefs: State<Prefs>): Prefs = prefs.value

@Composable
fun oshiSheetCloseButton(visible: MutableState<Boolean>) {
    // The lambda is remembered without keys, so it keeps the first `visible` it captured; a
    // different state passed on a later recomposition is not the one set to false.
    TextButton(onClick = remember { { visible.value = false } }) {
        Text("Close")
    }
}

private fun setFindOshiText(
    query: MutableState<String>,
    value: String,
) {
    query.value = value
}

private fun setFindOshiSearch(
    search: MutableState<String>,
    value: String,
) {
    search.value = value
}

private fun oshiSheetPrefs(prefs: State<Prefs>): Prefs = prefs.value

// Passes the agency item's key on without its "agency:" prefix.
private fun agencyGridItemClick(onAgencyClick: (String) -> Unit, agencyItem: Oshi) {
    // A key without the prefix passes through unchanged.
    onAgencyClick(agencyItem.key.removePrefix("agency:"))
}

@Composable
fun SearchField(value: String, placeholder: String, onChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(ak.surface)
            .border(1.5.dp, ak.line, RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AkIcons.search, null, modifier = Modifier.size(18.dp), tint = ak.muted)
        Spacer(Modifier.width(8.dp))
        // Weight lets the text area take the width left between the icons.
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder sits under the field in the same Box and goes away at the first
            // typed character.
            if (value.isEmpty()) Text(placeholder, color = ak.muted, fontSize = 13.sp, maxLines = 1)
            // The field only shows the value passed in, so the caller must store what onChange
            // gives and pass it back, or typing has no visible effect.
            BasicTextField(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = ak.ink, fontSize = 14.sp), singleLine = true, cursorBrush = SolidColor(moe))
        }
        // The clear icon appears only when there is text, and it clears by sending "" through the
        // same onChange path.
        if (value.isNotEmpty()) Icon(AkIcons.close, "消す", modifier = Modifier.size(18.dp).clip(RoundedCornerShape(50)).clickable { onChange("") }, tint = ak.muted)
    }
}

// Content of the bottom sheet that shows an oshi: its name, tier and colour choices, and the links to its pages.
// current is the saved entry of the oshi, null while no tier is set.
@Composable
private fun OshiSheetContent(
    current: Oshi?,
    oshi: Oshi,
    store: AppStore,
    onClose: () -> Unit,
    tooMany: MutableState<Boolean>,
    onSchedule: () -> Unit,
    onOpenAsmr: (String, String) -> Unit,
    onOpenTalent: (String, String) -> Unit,
    onOpenAgency: (String) -> Unit,
) {
    // Read once per composition, so the remove button below appears only while a saved entry
    // exists.
    val hasTier = current != null
    val a = ak
    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .navigationBarsPadding()
            .padding(bottom = 16.dp),
    ) {
        // The saved colour wins over the oshi's default, so the avatar matches what the user
        // picked.
        val oshiColor = Color(if (current != null) current.color else oshi.color)
        // ヘッダー
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(oshi.name, oshiColor, size = 56.dp, initial = true)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(oshi.name, style = displayStyle(17.sp, a.ink))
                val sub = oshiSub(oshi)
                Text(sub, fontSize = 12.sp, color = a.muted)
            }
            RoundButton(
                AkIcons.close, "閉じる", filled = true,
                onClick = onClose,
            )
        }
        // 段階
        Text(
            "段階",
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            fontSize = 13.sp, fontWeight = FontWeight.Bold, color = a.muted,
        )
        // Every tier is offered, four per row. With no saved entry no tile is active, because a
        // null tier equals none of them.
        TileGrid(Tier.entries, cols = 4, gap = 6.dp) { t, m ->
            val active = current?.tier == t
            Column(
                m
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (active) a.moeSoft else a.surface)
                    .border(1.6.dp, if (active) moe else a.line, RoundedCornerShape(14.dp))
                    .clickable(
                        role = Role.RadioButton,
                        onClickLabel = t.label,
                        onClick = remember(store, oshi, t) {
                            { showTooMany(tooMany, store.setTier(oshi, t)) }
                        },
                    )
                    .padding(start = 2.dp, end = 2.dp, top = 8.dp, bottom = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TierMark(t, size = 13)
                Text(t.label, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = if (active) moe else a.ink)
            }
        }
        // With no tier saved, the hint falls back to the note for Kininaru. ASMR oshis get their
        // own wording for the same tier.
        val noteTier = current?.tier ?: Tier.Kininaru
        Hint(
            AkIcons.bell,
            if (asmrOf(oshi.key) != null) asmrTierNote(noteTier) else noteTier.note,
            Modifier.padding(top = 8.dp),
        )
        // 色
        Text(
            "推しの色",
            modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
            fontSize = 13.sp, fontWeight = FontWeight.Bold, color = a.muted,
        )
        // Colours can only be picked once a tier is saved. In the else branch current is non-null,
        // which is what lets current.color be read directly.
        if (current == null) {
            Text("段階を選ぶと色も選べるよ。", fontSize = 12.sp, color = a.muted)
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // 推しの既定の色を先頭に、候補の色を重複なしで並べる
                val circleColor = OSHI_CHOICES.firstOrNull { it.key == oshi.key }?.color ?: oshi.color
                // The circle's colour leads the list. If it also appears in COLOR_CHOICES,
                // distinct() keeps only its first occurrence, so it shows once and stays at the
                // front. For example, if it equals the third choice, that swatch moves to position
                // one and the list is one shorter.
                val options = listOf(circleColor) + COLOR_CHOICES
                for (c in options.distinct()) {
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .clickable(
                                role = Role.RadioButton,
                                onClickLabel = "この色にする",
                                onClick = remember(store, oshi, c) {
                                    { selectColor(store, oshi, c) }
                                },
                            ),
                    ) {
                        // If the saved colour is not among the options, no swatch is shown as
                        // selected.
                        Swatch(Color(c), selected = current.color == c)
                    }
                }
            }
        }
        // その他
        Column(Modifier.padding(top = 14.dp)) {
            // The schedule row is shown only for oshis that are not ASMR entries.
            val asmr = asmrOf(oshi.key)
            if (asmr == null) {
                RowLine()
                SRow(
                    "この推しの予定", icon = AkIcons.cal,
                    trailing = oshi_calendarLink,
                    onClick = remember(onSchedule) { { onSchedule() } },
                )
            }
            val talent = talentOf(oshi.key)
            // At most one page link is shown. The checks run in order: ASMR first, then talent,
            // then an "agency:" key.
            if (asmr != null) {
                RowLine()
                // A first element of "cv" picks the CV label; any other value is treated as a
                // circle.
                val label = if (asmr.first == "cv") "CV のページ（新作）" else "サークルのページ（新作）"
                SRow(label, icon = AkIcons.asmr, onClick = remember(onOpenAsmr, asmr) {
                    { openAsmrPage(onOpenAsmr, asmr) }
                })
            } else if (talent != null) {
                RowLine()
                SRow("タレントのページ", icon = AkIcons.user, onClick = remember(onOpenTalent, talent) {
                    { openTalentPage(onOpenTalent, talent) }
                })
            } else if (oshi.key.startsWith("agency:")) {
                RowLine()
                SRow("事務所のページ", icon = AkIcons.user, onClick = remember(onOpenAgency, oshi) {
                    { openAgencyPage(onOpenAgency, oshi) }
                })
            }
        }
        if (hasTier) {
            TextButton(
                onClick = remember(store, oshi, onClose) {
                    {
                        // The tier is cleared before the sheet closes, so the removal is already
                        // stored when the sheet goes away.
                        store.setTier(oshi, null)
                        onClose()
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                content = oshi_unfollowBtn,
            )
        }
    }
}

// setTier が4人目の最推しを知らせたら、注意のダイアログを出す
private fun showTooMany(state: MutableState<Boolean>, newlySaioshi: Boolean) {
    if (newlySaioshi) state.value = true
}

/** ASMR の推し（CV・サークル）の段階ごとの知らせ方。Tier.note の ASMR 版。 */
fun asmrTierNote(t: Tier): String = when (t) {
    Tier.Kininaru -> "通知なし。推しの一覧と新作の一覧にだけ出す"
    Tier.Yuru -> "新作を週1回（または1日1回）まとめて"
    Tier.Oshi -> "新作を、出してよい時間ごとにまとめて"
    Tier.Saioshi -> "新作を1件ずつすぐに"
}
