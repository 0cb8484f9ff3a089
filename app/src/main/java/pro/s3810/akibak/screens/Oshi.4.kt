package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.oshiOf
import pro.s3810.akibak.ui.Avatar
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.ak

// Upcoming events that belong to one of the user's oshi, in sorted order.
@Composable
private fun myOshiEvents(cur: State<Prefs>, onOpenEvent: (String) -> Unit, events: List<Event>) {
    // Finished events are dropped, and so are events that no oshi matches. sortedBy is stable, so
    // events with the same date keep their input order.
    val oshiEvents = events.filter { !it.over && oshiOf(cur.value, it) != null }.sortedBy { it.date }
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
    color: androidx.compose.ui.graphics.Color,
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
