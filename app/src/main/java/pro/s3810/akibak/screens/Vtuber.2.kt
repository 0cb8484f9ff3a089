package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.api.Stream
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.TierMark
import pro.s3810.akibak.ui.ak

@Composable
private fun StateCard(
    title: String,
    sub: String?,
    tierOf: Tier?,
    avatar: (@Composable () -> Unit)?,
    button: String,
    onButton: () -> Unit,
) {
    // The top padding comes before clip, so it sits outside the card. The clip keeps the
    // background inside the rounded corners.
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
        avatar?.let {
            it()
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) keeps the button at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = ak.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
            tierOf?.let {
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
    // A null schedule means it has not loaded yet and shows a spinner, while an empty list shows
    // the empty card instead.
    if (schedule == null) {
        Loading()
    } else {
        // sortedBy is stable, so streams with the same start time keep their input order.
        val sorted = schedule
            .filter { !it.ended }
            .sortedBy { it.startEpochSec }
        if (sorted.isEmpty()) EmptyCard("これからの配信予定の情報はありません。")
        // take throws on a negative limit, and a limit of 0 shows no rows. With rows removed or
        // none left, the empty card and note still render.
        for (s in sorted.take(limit)) {
            StreamRow(s, prefs, showTalent, showMin = true, long = true)
        }
        Note("推していない配信も「マイに追加」でカレンダーのマイに入るよ（この端末だけ）。配信予定は公式 YouTube チャンネルの公開情報から出しています。")
    }
}
