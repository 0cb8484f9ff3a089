package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

import pro.s3810.akibak.api.AgencySummary
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.ui.Avatar
import pro.s3810.akibak.ui.TierMark
import pro.s3810.akibak.ui.TileGrid
import pro.s3810.akibak.ui.ak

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
                .clickable(onClickLabel = e.name, role = Role.Button, onClick = { openAgency(e.key.removePrefix("agency:")) }),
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
