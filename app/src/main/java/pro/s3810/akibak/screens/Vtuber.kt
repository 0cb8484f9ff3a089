/*
 * Builds the VTuber screens: an agency page, a talent page and a dialog for picking talents to
 * follow. Each screen gets the API client, HTTP client and store through Koin. It starts a
 * LaunchedEffect keyed on its route arguments that loads one detail object into remembered state,
 * then renders a loading, failure or data view from that state. The store's prefs supply the oshi
 * entries that choose colours, tier marks and state-card text. Private sections such as the
 * schedule list, video list, goods rail and events-and-deadlines block are shared by both screens
 * with different flags and limits.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ktor.client.HttpClient
import org.koin.compose.koinInject
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.Product
import pro.s3810.akibak.api.Stream
import pro.s3810.akibak.api.Video
import pro.s3810.akibak.api.VtAgency
import pro.s3810.akibak.api.VtAgencyDetail
import pro.s3810.akibak.api.VtTalent
import pro.s3810.akibak.api.VtTalentDetail
import pro.s3810.akibak.api.VtTalentItem
import pro.s3810.akibak.api.vtAgency
import pro.s3810.akibak.api.vtTalent
import pro.s3810.akibak.api.vtTalents
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.OSHI_CHOICES
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.data.daysLeft
import pro.s3810.akibak.data.talentKey
import pro.s3810.akibak.data.talentOshi
import pro.s3810.akibak.ui.Ak
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.Avatar
import pro.s3810.akibak.ui.CardBox
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.FilterRow
import pro.s3810.akibak.ui.LineChip
import pro.s3810.akibak.ui.Live
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.Photo
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.Rail
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.Tag
import pro.s3810.akibak.ui.TierMark
import pro.s3810.akibak.ui.TileGrid
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.dotStyle
import pro.s3810.akibak.ui.gradOf
import pro.s3810.akibak.ui.live
import pro.s3810.akibak.ui.moe
import pro.s3810.akibak.ui.warn
import pro.s3810.akibak.ui.ytThumb

/**
 * A palette of 13 ARGB colours that talentColor indexes by slug hash, so adding, removing or
 * reordering entries changes the colour of every existing slug.
 */
private val TALENT_COLORS = listOf(
    0xFFF08BB0, 0xFFE66A8A, 0xFF5C8DF0, 0xFF9AA8C8,
    0xFF7FB8F0, 0xFFE0513C, 0xFFE8A33A, 0xFFA98BEA,
    0xFFF2B33D, 0xFFC0392B, 0xFFB04A6B, 0xFF3A3A5C, 0xFF5CC7A8,
)

// Agency entries are the oshi choices whose key starts with "agency:".
val VT_AGENCIES: List<Oshi>
    get() = OSHI_CHOICES.filter { it.key.startsWith("agency:") }

// Picks a stable colour for a talent from the hash of its slug.
fun talentColor(slug: String): Color =
    Color(TALENT_COLORS[(slug.hashCode() and 0x7FFFFFFF) % TALENT_COLORS.size])

/**
 * Takes the colour of the catalog entry keyed "agency:<slug>", or the same fixed default
 * AgencyScreen uses when the slug is not in the catalog. Unlike the agency page tint, it never
 * looks at a colour saved in prefs.
 */
private fun agencyColor(slug: String): Color {
    val match = OSHI_CHOICES.firstOrNull { it.key == "agency:$slug" }
    return Color(match?.color ?: 0xFFEE5C97)
}

/**
 * Renders one clickable card per video that opens the video URL. An empty list shows only the
 * empty card and returns early, so the source note is skipped. showTalent adds the talent name
 * before the date, and color seeds the gradient handed to Photo.
 */
@Composable
private fun VideoList(videos: List<Video>, showTalent: Boolean, color: Color) {
    val uri = LocalUriHandler.current
    if (videos.isEmpty()) { EmptyCard("新着動画の情報はまだありません。"); return }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (v in videos) {
            CardBox(onClick = { uri.openUri(v.url) }) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                    // Uses the thumbnail from the data only when it starts with the i.ytimg.com
                    // prefix; any other value, including an empty one, is replaced by a URL that
                    // ytThumb builds from the video id.
                    Photo(
                        url = v.thumb.takeIf { it.startsWith("https://i.ytimg.com/") } ?: ytThumb(v.id),
                        seed = gradOf(color), icon = AkIcons.vtuber, iconSize = 22.dp,
                        modifier = Modifier.width(112.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)),
                        content = VtuberParts.photoPlayBadge,
                    )
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(v.title, color = ak.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                            lineHeight = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(
                            buildString {
                                // The name and separator appear only when the caller asks for them
                                // and the video actually carries a talent.
                                if (showTalent && v.talent != null) { append(v.talent.name); append(" ・ ") }
                                // Keeps the first ten characters and swaps dashes for slashes, so
                                // a value shaped like YYYY-MM-DDThh:mm:ss shows as YYYY/MM/DD.
                                append(v.published.take(10).replace('-', '/'))
                            },
                            color = ak.muted, fontSize = 11.sp, maxLines = 1,
                        )
                    }
                }
            }
        }
    }
    Note("動画は公式 YouTube チャンネルの公開情報から出しています。")
}

// AgencyScreen shows one VTuber agency: its header, its talents, its schedule,
// its videos and its goods, with a picker for adding talents.
@Composable
fun AgencyScreen(slug: String, onBack: () -> Unit, openTalent: (String, String) -> Unit, openEvent: (String) -> Unit) {
    val api = koinInject<AkibaClient>()
    val http = koinInject<HttpClient>()
    val store = koinInject<AppStore>()
    val prefs by store.state.collectAsStateWithLifecycle()
    val oshiSheet = LocalOshiSheet.current
    // detail, missing and groupIdx are keyed on slug, so opening another agency resets them.
    // pickTalents has no key and keeps its value across a slug change.
    var detail: VtAgencyDetail? by remember(slug) { mutableStateOf<VtAgencyDetail?>(null) }
    var missing by remember(slug) { mutableStateOf(false) }
    var pickTalents by remember { mutableStateOf(false) }
    var groupIdx by remember(slug) { mutableIntStateOf(0) }
    // 取れなければ missing にして、推し登録カタログの名前と色で表示する。
    LaunchedEffect(slug) {
        // Until this returns, detail is null and missing is false, and the sections below read
        // that pair as still loading; a null result sets missing instead.
        val d = api.vtAgency(http, slug)
        detail = d
        missing = d == null
    }
    val catalog = VT_AGENCIES.firstOrNull { it.key == "agency:$slug" }
    val saved = prefs.oshi.firstOrNull { it.key == "agency:$slug" }
    // Tint order: the colour the user saved for this agency, then the catalog colour, then the
    // fixed default. An agency saved with its own colour keeps that colour even if the catalog
    // entry differs.
    val tint = Color(saved?.color ?: catalog?.color ?: 0xFFEE5C97)
    val scroll = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    Column(scroll) {
        // Falls back to the catalog name while loading, and to an empty title for an agency that
        // is not in the catalog.
        AppBar(detail?.agency?.name ?: catalog?.name ?: "", "VTuber の事務所", onBack)

        val ag = detail?.agency
        // The description is shown only after loading, and only when it has non-blank text.
        if (ag != null && ag.desc.isNotBlank()) {
            val a = ak
            Text(ag.desc, fontSize = 12.sp, color = a.muted, lineHeight = 18.sp)
        }
        // The follow-the-whole-agency card appears only for agencies in the catalog. Whether a
        // saved entry exists switches the title, subtitle and button text, and the saved entry
        // supplies the tier mark.
        if (catalog != null) {
            val s = prefs.oshi.firstOrNull { it.key == catalog.key }
            // The button lambda is remembered per oshiSheet and catalog, so StateCard receives the
            // same instance across recompositions.
            StateCard(
                if (s != null) "事務所ごと推し中" else "事務所ごと推す（箱推し）",
                if (s != null) null else "${catalog.name}の全員。新着動画はまとめて1通",
                s?.tier,
                { Avatar(catalog.name, tint, 56.dp) },
                if (s != null) "変える" else "推す",
                remember(oshiSheet, catalog) { { oshiSheet(catalog) } },
            )
        }

        // 配信予定
        SecHead("LIVE", "配信予定", tint = live)
        // Passes three states: the loaded schedule, an empty list after a failed load (which shows
        // the empty card), or null while loading (which shows Loading). The limit is 12 rows.
        ScheduleList(if (detail != null) detail!!.schedule else if (missing) emptyList() else null, prefs, showTalent = true, 12)

        // 所属タレント（name + group をフラットに）。グループが複数あれば絞り込める。
        if (ag != null) {
            // Pairs each talent with its group name so the filter can match on it. A talent listed
            // under two groups therefore counts and shows twice.
            val allTalents = ag.groups.flatMap { g -> g.talents.map { g.name to it } }
            SecHead("TALENT", "所属タレント（${allTalents.size}人）")
            // The filter row appears only with more than one group. Option 0 means all groups, so
            // option i stands for ag.groups[i - 1].
            if (ag.groups.size > 1) {
                val opts = listOf("すべて") + ag.groups.map { it.name }
                FilterRow(opts, groupIdx, { groupIdx = it })
            }
            // Maps the option back to a group and matches by name. For example, option 2 keeps
            // talents whose group name equals groups[1].name, so two groups with the same name
            // both match.
            val filtered = if (groupIdx == 0) allTalents
                else allTalents.filter { it.first == ag.groups.getOrNull(groupIdx - 1)?.name }
            // detail is non-null here because ag came from it. A talent gets the LIVE badge when
            // any of its schedule entries is flagged live.
            val liveSlugs = detail!!.schedule.filter { it.live }.map { it.talentSlug }.toSet()
            // The collapsed state resets whenever the group filter or the agency changes.
            var showAllT by remember(groupIdx, slug) { mutableStateOf(false) }
            val talents = filtered.map { it.second }
            // Shows at most 16 tiles until the list is expanded. For example, 23 talents show 16,
            // and the button below offers the other 7.
            val shown = if (showAllT) talents else talents.take(16)
            TileGrid(shown, 4, 6.dp) { t, w ->
                PortraitTile(t.name, talentColor(t.slug), w,
                    onOpen = { openTalent(ag.slug, t.slug) }, live = liveSlugs.contains(t.slug))
            }
            if (!showAllT && filtered.size > 16) {
                PillButton("ほかの ${filtered.size - 16}人も見る", Modifier.fillMaxWidth().padding(top = 10.dp), ghost = true) { showAllT = true }
            }
            // Only flips the flag; the dialog itself is composed after the scrolling Column.
            PillButton("タレントを選んで推す", Modifier.fillMaxWidth().padding(top = 10.dp), icon = AkIcons.heartLine) { pickTalents = true }
            Note("タレントを推すと、最推しは新着動画を1本ずつ、推しは時間ごとのまとめで知らせるよ。")
        } else if (missing) {
            EmptyCard("事務所の情報を読み込めませんでした。")
        } else Loading()

        // 新着動画
        SecHead("VIDEO", "新着動画")
        // Videos follow the same three states: loaded, failed, or still loading.
        if (detail != null) VideoList(detail!!.videos, true, tint)
        else if (missing) EmptyCard("読み込めませんでした。") else Loading()

        // Goods wait for the detail to load and then hide themselves when no product passes appOk.
        detail?.let { d -> Goods(d.goods) }
        // EventStrip narrows the events that EventsOrNull supplies to this agency's unfinished
        // events.
        EventsOrNull { events -> EventStrip(events, catalog, slug, prefs, openEvent) }
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
    // Opens only after detail has loaded. The preset flattens every group into VtTalentItem rows
    // that carry the agency slug, agency name, group name and the talent's slug, name and reading,
    // so the picker never fetches its own list.
    if (pickTalents && detail != null) {
        // Remembered once, so the dialog gets a stable dismiss callback.
        val onDismiss = remember { { pickTalents = false } }
        TalentPickerDialog(onDismiss = onDismiss, preset = detail!!.agency.let { ag -> ag.groups.flatMap { g -> g.talents.map { VtTalentItem(ag.slug, ag.name, g.name, it.slug, it.name, it.reading) } } })
    }
}

/** 所属タレント1人のタイル：タレントの色のアバター、配信中なら LIVE、名前。押すとタレントを開く。 */
@Composable
private fun PortraitTile(name: String, color: Color, modifier: Modifier, onOpen: () -> Unit, live: Boolean = false) {
    // Clipping before clickable keeps the press indication inside the rounded corners, and
    // onClickLabel gives accessibility services the talent name.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(
                onClickLabel = name,
                role = Role.Button,
                onClick = onOpen,
            )
            .padding(horizontal = 0.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The badge's 4.dp offset pushes it past the 58.dp avatar's edge so it overlaps its rim.
        Box(contentAlignment = Alignment.TopStart) {
            Avatar(name, color, 58.dp)
            if (live) {
                // The LIVE label is centred under the avatar by BottomCenter alignment inside the
                // Box.
                Text(
                    "LIVE", style = dotStyle(9.sp, Color.White),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .offset(y = 4.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Live)
                        .padding(horizontal = 4.dp, vertical = 0.dp),
                )
            }
        }
        // Long names wrap to two centred lines, then end with an ellipsis.
        Text(
            name,
            color = ak.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis, lineHeight = 14.sp,
        )
    }
}

// この事務所の、まだ終わっていないイベント
@Composable
private fun EventStrip(events: List<Event>, catalog: Oshi?, slug: String, prefs: Prefs, openEvent: (String) -> Unit) {
    // Drops finished events and other agencies' events, then orders the rest by start. sortedBy is
    // stable, so events with equal starts keep their incoming order.
    val agencyEvents = events.filter { !it.over && it.agency == slug }.sortedBy { it.start }
    // With no catalog entry for the agency, the prefix is empty and the heading is just
    // "のイベント".
    EventsAndDeadlines(agencyEvents, prefs, (catalog?.name ?: "") + "のイベント", openEvent)
}

/**
 * A rounded, bordered row with an optional avatar, a title, an optional tier line, an optional
 * subtitle and a filled heart button. A null tier, sub or avatar simply leaves out that part.
 */
@Composable
private fun StateCard(
    title: String,
    sub: String?,
    tier: Tier?,
    avatar: (@Composable () -> Unit)?,
    button: String,
    onButton: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(ak.surface)
            .border(1.5.dp, ak.line, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only together with an avatar, so cards without one start flush with
        // the title.
        avatar?.let {
            it()
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = ak.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            tier?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TierMark(it, 13)
                    Spacer(Modifier.width(4.dp))
                    Text(it.label, color = ak.ink, fontSize = 12.5.sp)
                }
            }
            sub?.let { Text(it, color = ak.muted, fontSize = 12.sp) }
        }
        PillButton(button, filled = true, icon = AkIcons.heartFill, onClick = onButton)
    }
}

// Upcoming (not yet ended) streams ordered by start time, at most [limit] rows.
@Composable
private fun ScheduleList(
    schedule: List<Stream>?,
    prefs: Prefs,
    showTalent: Boolean,
    limit: Int,
) {
    // Null means the schedule is still loading; an empty list is a real answer and shows the empty
    // card.
    if (schedule == null) {
        Loading()
    } else {
        // Ended streams are dropped before sorting and limiting, so the limit counts only upcoming
        // streams.
        val sorted = schedule
            .filter { !it.ended }
            .sortedBy { it.startEpochSec }
        // The empty card does not end the function, so the note below still shows whenever a
        // schedule list is present.
        if (sorted.isEmpty()) EmptyCard("これからの配信予定の情報はありません。")
        // Callers pass 12 on the agency page and 20 on the talent page; each row offers the
        // add-to-My action.
        for (s in sorted.take(limit)) {
            StreamRow(s, prefs, showTalent, showAddToMy = true, long = true)
        }
        Note("推していない配信も「マイに追加」でカレンダーのマイに入るよ（この端末だけ）。配信予定は公式 YouTube チャンネルの公開情報から出しています。")
    }
}

/**
 * Shared by the agency and talent pages. It shows a heading, one card per event in the given order
 * (or an empty card when there are none), then a deadlines section built from the same events.
 */
@Composable
private fun EventsAndDeadlines(
    events: List<Event>, prefs: Prefs, eventTitle: String, openEvent: (String) -> Unit
) {
    SecHead("EVENT", eventTitle)
    if (events.isEmpty()) EmptyCard("これからのイベントの情報はありません。")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each click lambda is remembered per openEvent and event, so every card keeps its own
        // stable callback.
        events.forEach { e -> EventCard(e, prefs, onClick = remember(openEvent, e) { { openEvent(e.id) } }) }
    }
    // Upcoming deadlines of all events, soonest first
    val deadlines = events
        .flatMap { e -> e.deadlines.filter { daysLeft(it.date) >= 0 }.map { e to it } }
        .sortedBy { it.second.date }
    // daysLeft >= 0 keeps deadlines falling today. The section appears only when some deadline
    // remains and shows the first six; for example, three events with three open deadlines each
    // show 6 of 9.
    if (deadlines.isNotEmpty()) {
        SecHead("締切", "申し込みの締切", warn)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            deadlines.take(6).forEach { (e, d) ->
                DeadlineCard(e, d.label, d.date, prefs, onClick = remember(openEvent, e) { { openEvent(e.id) } })
            }
        }
    }
}

/**
 * Lists only products with appOk, at most ten cards 150dp wide in a rail. With none left, the
 * heading is skipped as well.
 */
@Composable
private fun Goods(goods: List<Product>) {
    val shown = goods.filter { it.appOk }
    if (shown.isEmpty()) return
    SecHead("GOODS", "グッズ")
    Rail {
        shown.take(10).forEach { p -> ProductCard(p, modifier = Modifier.width(150.dp)) }
    }
}

// Detail page for one talent: header with avatar and tags, oshi state, schedule,
// events, goods, videos and links.
@Composable
fun TalentScreen(
    agency: String, slug: String,
    onBack: () -> Unit,
    openAgency: (String) -> Unit, openEvent: (String) -> Unit,
) {
    val client = koinInject<AkibaClient>()
    val http = koinInject<HttpClient>()
    val store = koinInject<AppStore>()
    val prefs by store.state.collectAsStateWithLifecycle()
    val openOshi = LocalOshiSheet.current
    val uriHandler = LocalUriHandler.current
    // Both states are keyed on agency and slug, so switching talent, even within the same agency,
    // resets them.
    var detail by remember(agency, slug) { mutableStateOf<VtTalentDetail?>(null) }
    var failed by remember(agency, slug) { mutableStateOf(false) }
    LaunchedEffect(agency, slug) {
        val d = client.vtTalent(http, agency, slug)
        detail = d
        // Reads detail right after assigning it, so failed is true exactly when vtTalent returned
        // null.
        failed = detail == null
    }
    val t = detail
    val talent = t?.talent
    val tKey = talentKey(agency, slug)
    val own = prefs.oshi.find { it.key == tKey }
    val agencyOshi = prefs.oshi.find { it.key == "agency:$agency" }
    // Colour order: the talent's own saved colour, then the agency's saved colour, then
    // agencyColor's catalog-or-default colour. A talent without its own entry inherits the agency
    // colour the user picked.
    val color = own?.let { Color(it.color) }
        ?: agencyOshi?.let { Color(it.color) } ?: agencyColor(agency)
    // The "?" name feeds the avatar while the talent is still loading or failed to load.
    val name = talent?.name ?: "?"

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Gradient header + floating back button
        Box(Modifier.fillMaxWidth()) {
            val (start, end) = gradOf(color)
            // This invisible box gives the header its height, the status bar inset plus 96dp. The
            // gradient box below uses matchParentSize to fill that same area, and the back button
            // is drawn on top.
            Box(Modifier.fillMaxWidth().statusBarsPadding().height(96.dp))
            Box(
                Modifier.matchParentSize()
                    .background(Brush.linearGradient(listOf(lerpWhite(start), end))),
            )
            Box(
                Modifier.statusBarsPadding().padding(8.dp)
                    .clip(CircleShape).background(Color.White.copy(alpha = .92f)),
            ) { RoundButton(AkIcons.back, "戻る", true, onClick = onBack) }
        }

        // The negative offsets below, -42dp for the avatar row and -34dp for the body, pull
        // content up over the header. Offset moves drawing only, so layout still reserves the
        // space at the original position.
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Overlapping avatar + agency/group tags
            Row(
                Modifier.offset(y = (-42).dp).heightIn(min = 0.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // Padding between clips draws two rings around the 84dp avatar: 2dp in the talent
                // colour, then 4dp in the surface colour.
                Box(
                    Modifier.clip(CircleShape).background(color).padding(2.dp)
                        .clip(CircleShape).background(ak.surface).padding(4.dp),
                ) { Avatar(name, color, 84.dp) }
                Spacer(Modifier.width(12.dp))
                FlowRow(
                    Modifier.padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The tags wait for the detail to load, and the group chip appears only for a
                    // non-blank group.
                    detail?.let {
                        Tag(it.agency.name, agencyColor(agency))
                        if (it.group.isNotBlank()) LineChip(it.group)
                    }
                }
            }
            Column(Modifier.offset(y = (-34).dp)) {
                // A null talent means either a failed load, which shows the empty card, or a load
                // still in progress.
                if (talent == null) {
                    if (failed) EmptyCard("読み込めませんでした。")
                    else Loading()
                } else {
                    // talent is derived from t, so t is non-null in this branch.
                    val loaded = t!!
                    val agencyMeta = loaded.agency

                    Text(talent.name, style = displayStyle(21.sp, ak.ink))
                    talent.reading?.let { Text(it, fontSize = 12.sp, color = ak.muted) }

                    // Builds the oshi target from the loaded agency's slug rather than the route's
                    // agency argument.
                    val target = talentOshi(agencyMeta.slug, talent.slug, talent.name)
                    // The title and subtitle cover three cases: the talent is followed directly
                    // (no subtitle), only the agency is followed (agency name and its tier label),
                    // or neither is followed. The tier mark shows the talent's own tier, or else
                    // the tier inherited from the agency.
                    StateCard(
                        title = when {
                            own != null -> "${talent.name}を推し中"
                            agencyOshi == null -> "まだ推していないよ"
                            else -> "${agencyMeta.name}を${agencyOshi.tier.label}中"
                        },
                        sub = when {
                            own != null -> null
                            agencyOshi != null -> "この人だけ段階を変えることもできるよ"
                            else -> "推すと配信や新しい予定を知らせるよ"
                        },
                        tier = own?.tier ?: agencyOshi?.tier,
                        avatar = null,
                        button = "段階",
                        onButton = { openOshi(target) },
                    )
                    Text(
                        "${agencyMeta.name}のページへ ›",
                        fontSize = 12.5.sp,
                        fontWeight = FontWeight.Bold,
                        color = moe,
                        modifier = Modifier.padding(top = 8.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { openAgency(agencyMeta.slug) }
                            .padding(4.dp),
                    )
                    SecHead("LIVE", "配信予定", live)
                    // Talent names are hidden because every row belongs to this talent; up to 20
                    // upcoming streams are shown.
                    ScheduleList(loaded.schedule, prefs, false, 20)
                    EventsOrNull { events -> talentEvents(openEvent, agencyMeta, talent, prefs, events) }
                    Goods(loaded.goods)
                    SecHead("VIDEO", "新着動画")
                    VideoList(loaded.videos, false, color)
                    // Only links the talent actually has are kept, always in YouTube, X, profile
                    // order, and each opens through the URI handler.
                    val links = listOfNotNull(
                        talent.youtube?.let { Triple("YouTube チャンネル", AkIcons.vtuber, it) },
                        talent.x?.let { Triple("X（公式）", AkIcons.sns, it) },
                        talent.profile?.let { Triple("公式のプロフィール", AkIcons.user, it) },
                    )
                    if (links.isNotEmpty()) {
                        SecHead("LINK", "リンク")
                        SettingGroup {
                            // Draws a divider before every row except the first.
                            links.forEachIndexed { i, (label, icon, url) ->
                                if (i > 0) RowLine()
                                SRow(
                                    label,
                                    icon = icon,
                                    trailing = VtuberParts.outMark,
                                    onClick = { uriHandler.openUri(url) },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.navigationBarsPadding().height(24.dp))
                }
            }
        }
    }
}

// Upcoming events in which this talent of this agency appears.
@Composable
private fun talentEvents(
    openEvent: (String) -> Unit,
    agency: VtAgency,
    talent: VtTalent,
    prefs: Prefs,
    events: List<Event>,
) {
    // Keeps unfinished events whose cast names both this agency slug and this talent slug. The
    // sort moves kind "deadline" events after all others and, being stable, keeps the original
    // order within each group.
    val list =
        events
            .filter { e -> !e.over && e.cast.any { it.agency == agency.slug && it.slug == talent.slug } }
            .sortedBy { if (it.kind == "deadline") 1 else 0 }
    EventsAndDeadlines(list, prefs, "出演するイベント", openEvent)
}

/**
 * Moves 60% of the way from white toward c, giving a paler version of the colour.
 */
private fun lerpWhite(c: Color): Color = lerp(Color.White, c, 0.6f)

// ─── タレント選択モーダル ────────────────

@Composable
fun TalentPickerDialog(onDismiss: () -> Unit, preset: List<VtTalentItem>? = null) {
    val client: AkibaClient = koinInject()
    val http: HttpClient = koinInject()
    // Neither state has a remember key, so a different preset passed while the dialog stays
    // composed does not replace the list already held.
    val all = remember { mutableStateOf<List<VtTalentItem>?>(preset) }
    val query = remember { mutableStateOf("") }

    // Fetch the talent list only when no preset was handed in.
    LaunchedEffect(Unit) { if (all.value == null) all.value = client.vtTalents(http) }

    // Dismissing from outside and pressing the close button both call onDismiss; the body shares
    // the same query and list state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = VtuberParts.closeLabel) },
        title = VtuberParts.pickTalentTitle,
        text = { talentPickerBody(query, all) },
        containerColor = Ak.surface,
    )
}

/** タレント選択ダイアログの中身。名前または読みの部分一致（空白は無視）で絞り込み、先頭200件を並べる。 */
@Composable
private fun talentPickerBody(query: MutableState<String>, talents: MutableState<List<VtTalentItem>?>) {
    Column {
        SearchField(query.value, "名前・読みで探す") { query.value = it }
        val all = talents.value
        if (all == null) {
            Loading()
        } else {
            // The query drops half-width and full-width spaces and is lowercased. Names and
            // readings drop only half-width spaces before matching, so the query "ab c" becomes
            // "abc" and matches a name "A B C". A missing reading matches only an empty query.
            val q = query.value.replace(" ", "").replace("　", "").lowercase()
            val rows = all.filter {
                q.isEmpty() || it.name.replace(" ", "").lowercase().contains(q) ||
                    (it.reading ?: "").replace(" ", "").lowercase().contains(q)
            }
            // The count covers every match, even when more than the 200 rows listed.
            Text("${rows.size}名", color = ak.muted, fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp))
            LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                // Items are keyed by agency plus slug, so the same slug under two agencies stays
                // two distinct rows.
                items(rows.take(200), key = { it.agency + "/" + it.slug }) { t -> talentPickerRow(t) }
            }
        }
    }
}

/** タレント選択ダイアログの1行：名前、事務所・グループ、推すハート。 */
@Composable
private fun talentPickerRow(t: VtTalentItem) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(t.name, color = ak.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(t.agencyName + "・" + t.group, color = ak.muted, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The heart toggles the oshi target built from the row's agency slug, talent slug and
        // name, the same way TalentScreen builds it.
        OshiHeart(talentOshi(t.agency, t.slug, t.name))
    }
}
