package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.VtAgencyDetail
import pro.s3810.akibak.api.VtTalentItem
import pro.s3810.akibak.api.vtAgency
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.Avatar
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.FilterRow
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.TileGrid
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.live
import io.ktor.client.HttpClient

// AgencyScreen shows one VTuber agency: its header, its talents, its schedule,
// its videos and its goods, with a picker for adding talents.
@Composable
fun AgencyScreen(slug: String, onBack: () -> Unit, openTalent: (String, String) -> Unit, openEvent: (String) -> Unit) {
    val api = koinInject<AkibaClient>()
    val http = koinInject<HttpClient>()
    val store = koinInject<AppStore>()
    val prefs by store.state.collectAsStateWithLifecycle()
    val oshiSheet = LocalOshiSheet.current
    // These are keyed by slug, so opening another agency clears them. pickTalents is not keyed, so
    // it keeps its value.
    var detail: VtAgencyDetail? by remember(slug) { mutableStateOf<VtAgencyDetail?>(null) }
    var missing by remember(slug) { mutableStateOf(false) }
    var pickTalents by remember { mutableStateOf(false) }
    var groupIdx by remember(slug) { mutableIntStateOf(0) }
    // 取れなければ missing にして、推し登録カタログの名前と色で表示する。
    LaunchedEffect(slug) {
        val d = vtAgency(api, http, slug)
        detail = d
        // A null result from vtAgency marks the page missing.
        missing = d == null
    }
    // Both the catalog and saved oshi entries are keyed as "agency:" plus the slug.
    val catalog = VT_AGENCIES.firstOrNull { it.key == "agency:$slug" }
    val saved = prefs.oshi.firstOrNull { it.key == "agency:$slug" }
    // Colour precedence is the user's saved colour, then the catalog colour, then the fixed
    // default.
    val tint = Color(saved?.color ?: catalog?.color ?: 0xFFEE5C97)
    val scroll = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
    Column(scroll, Arrangement.Top, Alignment.Start) {
        AppBar(detail?.agency?.name ?: catalog?.name ?: "", "VTuber の事務所", onBack)

        val ag = detail?.agency
        if (ag != null && ag.desc.isNotBlank()) {
            val a = ak
            Text(ag.desc, fontSize = 12.sp, color = a.muted, lineHeight = 18.sp)
        }
        if (catalog != null) {
            val s = prefs.oshi.firstOrNull { it.key == catalog.key }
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
        // Passes null while still loading, and an empty list once the load has failed, so the two
        // states stay distinct.
        ScheduleList(if (detail != null) detail!!.schedule else if (missing) emptyList() else null, prefs, showName = true, 12)

        // 所属タレント（name + group をフラットに）。グループが複数あれば絞り込める。
        if (ag != null) {
            val allTalents = ag.groups.flatMap { g -> g.talents.map { g.name to it } }
            // The count covers every group, not the current filter.
            SecHead("TALENT", "所属タレント（${allTalents.size}人）")
            if (ag.groups.size > 1) {
                val opts = listOf("すべて") + ag.groups.map { it.name }
                FilterRow(opts, groupIdx, { groupIdx = it })
            }
            // Index 0 is the "すべて" option prepended to opts, so group n sits at groupIdx n.
            // getOrNull keeps an out-of-range index from throwing. Matching is by group name, so
            // groups sharing a name are shown together.
            val filtered = if (groupIdx == 0) allTalents
                else allTalents.filter { it.first == ag.groups.getOrNull(groupIdx - 1)?.name }
            // ag is non-null only when detail is, so detail!! holds in this branch.
            val liveSlugs = detail!!.schedule.filter { it.live }.map { it.talentSlug }.toSet()
            // Keyed by groupIdx and slug, so changing the filter or the agency collapses the list
            // again.
            var showAllT by remember(groupIdx, slug) { mutableStateOf(false) }
            val talents = filtered.map { it.second }
            val shown = if (showAllT) talents else talents.take(16)
            TileGrid(shown, 4, 6.dp) { t, w ->
                PortraitTile(t.name, Color(contentHueFor(t.slug)), w,
                    onOpen = { openTalent(ag.slug, t.slug) }, live = liveSlugs.contains(t.slug))
            }
            // The list is capped at 16 tiles. For example, 20 talents show 16 tiles and a button
            // for the other 4.
            if (!showAllT && filtered.size > 16) {
                PillButton("ほかの ${filtered.size - 16}人も見る", Modifier.fillMaxWidth().padding(top = 10.dp), ghost = true) { showAllT = true }
            }
            PillButton("タレントを選んで推す", Modifier.fillMaxWidth().padding(top = 10.dp), icon = AkIcons.heartLine) { pickTalents = true }
            Note("タレントを推すと、最推しは新着動画を1本ずつ、推しは時間ごとのまとめで知らせるよ。")
        } else if (missing) {
            EmptyCard("事務所の情報を読み込めませんでした。")
        } else Loading()

        // 新着動画
        SecHead("VIDEO", "新着動画")
        if (detail != null) VideoList(detail!!.videos, true, tint)
        else if (missing) EmptyCard("読み込めませんでした。") else Loading()

        detail?.let { d -> Goods(d.goods) }
        EventsOrNull { events -> EventStrip(events, catalog, slug, prefs, openEvent) }
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
    // The picker only opens once detail has loaded.
    if (pickTalents && detail != null) {
        val onDismiss = remember { { pickTalents = false } }
        // Groups are flattened into one list, and each item carries the agency slug and name.
        TalentPickerDialog(on = onDismiss, talents = detail!!.agency.let { ag -> ag.groups.flatMap { g -> g.talents.map { VtTalentItem(ag.slug, ag.name, g.name, it.slug, it.name, it.reading) } } })
    }
}
