package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ktor.client.HttpClient
import org.koin.compose.koinInject
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.VtTalentDetail
import pro.s3810.akibak.api.vtTalent
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.talentKey
import pro.s3810.akibak.data.talentOshi
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.Avatar
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.LineChip
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.Tag
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.gradOf
import pro.s3810.akibak.ui.live
import pro.s3810.akibak.ui.moe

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
    val openOshi = localOshiSheet.current
    val uriHandler = LocalUriHandler.current
    // Keyed on agency and slug so that opening another talent resets the page to its loading state
    // instead of showing the previous talent.
    var detail by remember(agency, slug) { mutableStateOf<VtTalentDetail?>(null) }
    var failed by remember(agency, slug) { mutableStateOf(false) }
    // The fetch reruns whenever the route changes. A null result means the load failed. While
    // detail is null and failed is false, the page shows Loading.
    LaunchedEffect(agency, slug) {
        val d = vtTalent(client, http, agency, slug)
        detail = d
        failed = detail == null
    }
    // Copied into a local because the delegated state property cannot be smart-cast. Both t and
    // talent come from this one snapshot.
    val t = detail
    val talent = t?.talent
    val tKey = talentKey(agency, slug)
    val own = prefs.oshi.find { it.key == tKey }
    // Agency-wide oshi entries are stored under the key "agency:<agency>", separate from the
    // per-talent key.
    val agencyOshi = prefs.oshi.find { it.key == "agency:$agency" }
    // Color priority is the talent's own oshi color, then the agency oshi color, then the default
    // agency color.
    val color = own?.let { Color(it.color) }
        ?: agencyOshi?.let { Color(it.color) } ?: agencyColor(agency)
    val name = talent?.name ?: "?"

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // Gradient header + floating back button
        Box(Modifier.fillMaxWidth()) {
            val (start, end) = gradOf(color)
            // This invisible box sets the header height to the status bar plus 96dp. The gradient
            // then fills it through matchParentSize, and the back button, drawn last, sits on top.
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

        Column(Modifier.padding(horizontal = 16.dp)) {
            // Overlapping avatar + agency/group tags
            Row(
                Modifier.offset(y = (-42).dp).heightIn(min = 0.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The double clip gives a 2dp ring in the theme color and a 4dp surface gap around
                // the 84dp avatar.
                Box(
                    Modifier.clip(CircleShape).background(color).padding(2.dp)
                        .clip(CircleShape).background(ak.surface).padding(4.dp),
                ) { Avatar(name, color, 84.dp) }
                Spacer(Modifier.width(12.dp))
                FlowRow(
                    Modifier.padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Tags appear only after loading. The group chip is skipped when the group is
                    // blank.
                    detail?.let {
                        Tag(it.agency.name, agencyColor(agency))
                        if (it.group.isNotBlank()) LineChip(it.group)
                    }
                }
            }
            Column(Modifier.offset(y = (-34).dp)) {
                if (talent == null) {
                    if (failed) EmptyCard("読み込めませんでした。")
                    else Loading()
                } else {
                    // t cannot be null here, because talent was read from it.
                    val loaded = t!!
                    val agencyMeta = loaded.agency

                    Text(talent.name, style = displayStyle(21.sp, ak.ink))
                    talent.reading?.let { Text(it, fontSize = 12.sp, color = ak.muted) }

                    // The oshi target is built from the loaded slugs, not from the route
                    // arguments.
                    val target = talentOshi(agencyMeta.slug, talent.slug, talent.name)
                    StateCard(
                        title = when {
                            // A talent's own oshi takes precedence over the agency-wide one in the
                            // title, note and tier.
                            own != null -> "${talent.name}を推し中"
                            agencyOshi == null -> "まだ推していないよ"
                            else -> "${agencyMeta.name}を${agencyOshi.tier.label}中"
                        },
                        note = when {
                            own != null -> null
                            agencyOshi != null -> "この人だけ段階を変えることもできるよ"
                            else -> "推すと配信や新しい予定を知らせるよ"
                        },
                        tier = own?.tier ?: agencyOshi?.tier,
                        extra = null,
                        label = "段階",
                        onClick = { openOshi(target) },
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
                    ScheduleList(loaded.schedule, prefs, false, 20)
                    EventsOrNull { events -> eventsSection(events, openEvent, agencyMeta, talent, prefs) }
                    Goods(loaded.goods)
                    SecHead("VIDEO", "新着動画")
                    VideoList(loaded.videos, false, color)
                    // Only links that are present are listed, always in the order YouTube, X, then
                    // profile.
                    val links = listOfNotNull(
                        talent.youtube?.let { Triple("YouTube チャンネル", AkIcons.vtuber, it) },
                        talent.x?.let { Triple("X（公式）", AkIcons.sns, it) },
                        talent.profile?.let { Triple("公式のプロフィール", AkIcons.user, it) },
                    )
                    if (links.isNotEmpty()) {
                        SecHead("LINK", "リンク")
                        SettingGroup {
                            // Dividers go between rows, never before the first one.
                            links.forEachIndexed { i, (label, icon, url) ->
                                if (i > 0) RowLine()
                                SRow(
                                    label,
                                    icon = icon,
                                    trailing = { Text("›", color = ak.muted) },
                                    onClick = { uriHandler.openUri(url) },
                                )
                            }
                        }
                    }
                    // This spacer keeps the last row clear of the navigation bar.
                    Spacer(Modifier.navigationBarsPadding().height(24.dp))
                }
            }
        }
    }
}
