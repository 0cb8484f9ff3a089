package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.api.VtAgencyDetail
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.data.talentKey
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.Avatar
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.dotStyle
import pro.s3810.akibak.ui.live
import pro.s3810.akibak.ui.moe

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun AgencyScreen(
    slug: String,
    insetPadding: PaddingValues,
    origin: MutableState<String>,
    openTalent: (slug: String, talent: String) -> Unit,
    openEvent: (String) -> Unit,
    vm: PrefsViewModel,
) {
    val prefs by vm.prefs.collectAsState()
    var detail by remember { mutableStateOf<VtAgencyDetail?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Until the flow emits, the list is empty, so the events section starts with nothing in it.
    val events by vm.vtEvents.collectAsState(emptyList())
    // Until the flow emits, the map is empty, so no LIVE badges are drawn.
    val liveNow by vm.liveNow.collectAsState(emptyMap())
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(detail?.agency?.name ?: slug, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = { origin.value = "vtubers" }) {
                        // Going back works by writing "vtubers" into origin rather than popping a
                        // back stack.
                        Icon(AkIcons.back, contentDescription = "VTuber一覧に戻る")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { inner ->
        val current = detail
        // A delegated state property can't be smart-cast, so detail is read once into current.
        // Loading wins over failure, and a finished load that left current null shows the failure
        // state, so the else branch can use current as non-null.
        if (isLoading) LoadingBox(Modifier.padding(inner)) else if (failed || current == null) {
            EmptyState(
                icon = AkIcons.news, title1 = "読み込みに失敗しました", title2 = "ネットワークを確認してください。",
                modifier = Modifier.padding(inner),
            )
        } else LazyColumn(
            modifier = Modifier
                .padding(inner)
                .padding(bottom = insetPadding.calculateBottomPadding()),
            contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 12.dp + insetPadding.calculateBottomPadding()),
        ) {
            // The whole screen is one item, so the talent grid and the event list are composed
            // together rather than lazily per talent.
            item {
                val agency = current.agency
                // 配信中のタレントの slug
                val liveSlugs = liveNow.keys
                Stage("タレント", num = "一皿目", mark = AkIcons.vtuber) {
                    Panel {
                        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            current.talents.forEach { t ->
                                val m = Modifier.weight(1f)
                                // Talent entries are matched on talentKey of the agency slug and
                                // the talent slug. The agency's own entry further down is matched
                                // on the bare agency slug.
                                val oshi = prefs.oshi.firstOrNull { it.key == talentKey(agency.slug, t.slug) }
                                Column(
                                    modifier = m
                                        .clip(RoundedCornerShape(12.dp))
                                        .clickable(
                                            onClickLabel = t.name,
                                            role = Role.Button,
                                            onClick = { openTalent(agency.slug, t.slug) },
                                        )
                                        .padding(horizontal = 0.dp, vertical = 4.dp),
                                    verticalArrangement = Arrangement.spacedBy(3.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Both badges pick their own alignment, and their 4.dp offsets
                                    // push them past the 58.dp avatar's edge so they overlap its
                                    // rim.
                                    Box(contentAlignment = Alignment.TopStart) {
                                        // 推しに登録済みなら推しの色、そうでなければタレント既定の色
                                        val hue = if (oshi != null) Color(oshi.color) else talentColor(t.slug)
                                        Avatar(t.name, hue, 58.dp)
                                        if (oshi != null) {
                                            Box(
                                                Modifier
                                                    .align(Alignment.BottomEnd)
                                                    .offset(x = 4.dp)
                                                    .size(22.dp)
                                                    .clip(CircleShape)
                                                    .background(ak.surface),
                                                contentAlignment = Alignment.Center,
                                            ) {
                                                // Only Tier.Kininaru gets the outline heart. Every
                                                // other tier gets the filled heart.
                                                Icon(
                                                    if (oshi.tier == Tier.Kininaru) AkIcons.heartLine else AkIcons.heartFill,
                                                    contentDescription = "推し中", tint = moe, modifier = Modifier.size(13.dp),
                                                )
                                            }
                                        }
                                        // The live badge is matched on the bare talent slug
                                        // against liveNow's keys, not on the talentKey used for
                                        // the oshi lookup.
                                        if (liveSlugs.contains(t.slug)) {
                                            Text(
                                                "LIVE", style = dotStyle(9.sp, Color.White),
                                                modifier = Modifier
                                                    .align(Alignment.BottomCenter)
                                                    .offset(y = 4.dp)
                                                    .clip(RoundedCornerShape(4.dp))
                                                    .background(live)
                                                    .padding(horizontal = 4.dp, vertical = 0.dp),
                                            )
                                        }
                                    }
                                    Text(
                                        t.name,
                                        color = ak.ink, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                        maxLines = 2,
                                        overflow = TextOverflow.Ellipsis, lineHeight = 14.sp,
                                    )
                                }
                            }
                        }
                    }
                }

                // この事務所の、まだ終わっていないイベント
                val agencyOshi = prefs.oshi.firstOrNull { it.key == agency.slug }
                // Events that are over are dropped, and the rest are sorted ascending by date.
                // sortedBy is stable, so events on the same date keep their source order.
                val agencyEvents = events.filter { !it.over && it.agency == agency.slug }.sortedBy { it.date }
                // With no oshi entry for the agency, the prefix is empty and the heading is just
                // "のイベント".
                EventsAndDeadlines(agencyEvents, prefs, (agencyOshi?.name ?: "") + "のイベント", openEvent)
            }
        }
    }
}
