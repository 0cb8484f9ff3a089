package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.ui.ak

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OshiSheet(
    choice: Oshi,
    onDismiss: () -> Unit,
    onCalendar: () -> Unit,
    openAgency: (agencyId: String) -> Unit,
    openTalent: (agencyId: String, talentId: String) -> Unit,
    openAsmr: (talentId: String, workId: String) -> Unit = { _, _ -> },
) {
    val store: AppStore = koinInject()
    // Recomposes whenever the store state changes, and collection pauses while the lifecycle is
    // below STARTED.
    val prefs by store.state.collectAsStateWithLifecycle()
    // Null when choice is not followed; isFollowing below is derived from this, so both follow the
    // latest store state.
    val follow = prefs.oshi.find { it.key == choice.key }
    var confirmUnfollow by remember { mutableStateOf(false) }
    // With skipPartiallyExpanded the sheet opens fully expanded and has no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ak.surface,
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        dragHandle = {
            Box(
                Modifier
                    .padding(top = 8.dp)
                    .width(40.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(9999.dp))
                    .background(ak.rule_10),
            )
        },
    ) {
        // Each navigation action calls onDismiss before the target callback, so the sheet's
        // dismissal is requested before navigating.
        OshiActionsSheetLike(
            oshi = choice,
            follow = follow,
            isFollowing = follow != null,
            onFollow = { label, tags, sub ->
                store.updateCurrentOshi {
                    // Toggles by key: when any entry shares choice.key, every entry with that key
                    // is removed; otherwise choice is appended, so repeated taps alternate between
                    // following and not following.
                    if (it.any { o -> o.key == choice.key }) it.filterNot { o -> o.key == choice.key }
                    else it + choice
                }
            },
            onFollowWithLabel = { label, tags ->
                store.updateCurrentOshi {
                    // Same key-based toggle as onFollow.
                    if (it.any { o -> o.key == choice.key }) it.filterNot { o -> o.key == choice.key }
                    else it + choice
                }
            },
            onGoAgency = { agencyId -> onDismiss(); openAgency(agencyId) },
            onGoTalent = { agencyId, talentId -> onDismiss(); openTalent(agencyId, talentId) },
            onGoAsmr = { talentId, workId -> onDismiss(); openAsmr(talentId, workId) },
            onCalendar = { onDismiss(); onCalendar() },
            onShare = { },
            onSuggest = { },
            onRequestUnfollow = { confirmUnfollow = true },
            oshiPlaceholder = { talent -> TalentPh(o = talent, size = 44) },
        )
    }

    // The dialog is composed outside the sheet and shows only while confirmUnfollow is true; every
    // close path resets the flag.
    if (confirmUnfollow) {
        AlertDialog(
            onDismissRequest = { confirmUnfollow = false },
            confirmButton = {
                TextButton(onClick = { confirmUnfollow = false }) {
                    Text(I18n.t("oshi.unfollowConfirmYes"), color = ak.pulse_400, fontWeight = FontWeight.Bold)
                }
            },
            title = {
                Text(
                    I18n.t("oshi.unfollowConfirmTitle"),
                    color = ak.ink_85,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Medium,
                )
            },
            text = {
                Text(I18n.t("oshi.unfollowConfirmNo"), color = ak.ink_65)
            },
        )
    }
}
