package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.api.Video
import pro.s3810.akibak.data.OSHI_CHOICES
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.CardBox
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.Photo
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.gradOf
import pro.s3810.akibak.ui.ytThumb

/**
 * Colours are picked by index from a slug hash, so reordering, adding or removing entries changes
 * the colour of every talent.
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
 * Slugs without a matching "agency:" entry fall back to a fixed pink.
 */
private fun agencyColor(slug: String): Color {
    val match = OSHI_CHOICES.firstOrNull { it.key == "agency:$slug" }
    return Color(match?.color ?: 0xFFEE5C97)
}

@Composable
private fun VideoList(videos: List<Video>, showTalent: Boolean, color: Color) {
    val uri = LocalUriHandler.current
    // An empty list returns early, so the source note below is not shown either.
    if (videos.isEmpty()) { EmptyCard("新着動画の情報はまだありません。"); return }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (v in videos) {
            CardBox(onClick = { uri.openUri(v.url) }) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                    // Only thumbnails hosted on i.ytimg.com are used as given; any other value,
                    // including an empty one, is replaced by a thumbnail built from the video id.
                    Photo(
                        url = v.thumb.takeIf { it.startsWith("https://i.ytimg.com/") } ?: ytThumb(v.id),
                        seed = gradOf(color), icon = AkIcons.vtuber, iconSize = 22.dp,
                        modifier = Modifier.width(112.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)),
                    ) {
                        Text("▶", color = Color.White, fontSize = 12.sp)
                    }
                    Spacer(Modifier.width(10.dp))
                    // Takes the width left after the 112dp thumbnail and spacer.
                    Column(Modifier.weight(1f)) {
                        Text(v.title, color = ak.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold,
                            lineHeight = 17.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(
                            buildString {
                                // The talent name and separator appear only when requested and a
                                // talent is attached.
                                if (showTalent && v.talent != null) { append(v.talent!!.name); append(" ・ ") }
                                // Keeps the first ten characters, so a "YYYY-MM-DD..." timestamp
                                // shows as "YYYY/MM/DD".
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
