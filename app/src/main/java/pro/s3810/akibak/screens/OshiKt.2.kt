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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.data.OSHI_CHOICES
import pro.s3810.akibak.data.COLOR_CHOICES
import pro.s3810.akibak.data.asmrOf
import pro.s3810.akibak.data.talentOf
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.Avatar
import pro.s3810.akibak.ui.Hint
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.Swatch
import pro.s3810.akibak.ui.TierMark
import pro.s3810.akibak.ui.TileGrid
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.moe

// Content of the bottom sheet that shows an oshi: its name, tier and colour choices, and the links to its pages.
// current is the saved entry of the oshi, null while no tier is set.
@Composable
private fun OshiSheetContent(
    current: Oshi?,
    oshi: Oshi,
    store: AppStore,
    onClose: () -> Unit,
    sheetState: MutableState<Boolean>,
    onSchedule: () -> Unit,
    onOpenAsmr: (String, String) -> Unit,
    onOpenTalent: (String, String) -> Unit,
    onOpenAgency: (Oshi) -> Unit,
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
                            { updateSheetState(sheetState, store.setTier(oshi, t)) }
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
                    trail = { Icon(AkIcons.more, contentDescription = null) },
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
            ) {
                Text("推しをやめる", color = ak.stampOff, fontWeight = FontWeight.Bold)
            }
        }
    }
}
