package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.api.TcgCard
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.Grad
import pro.s3810.akibak.ui.Photo
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.akFonts
import pro.s3810.akibak.ui.blue
import pro.s3810.akibak.ui.pair
import pro.s3810.akibak.ui.warn

@Composable
private fun tcgRowContent(card: TcgCard) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 10.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Photo(
            card.image, Grad.Tcg.pair(), AkIcons.tcg,
            Modifier.size(66.dp).clip(RoundedCornerShape(10.dp)), iconSize = 26.dp
        )
        Spacer(Modifier.width(10.dp))
        // The weight takes the leftover width, so the price column keeps its natural size and long
        // names ellipsize instead.
        Column(Modifier.weight(1f)) {
            Text(
                card.name, color = ak.ink, fontSize = 13.sp, lineHeight = 18.sp,
                fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis
            )
            // A rarity of "-" means none; blank parts are left out of the line
            val rar = card.rarity.takeIf { it != "-" }
            // Nulls and blanks are filtered out, so no stray separator appears. If both parts are
            // blank, an empty line is still shown.
            val sub = listOf(card.number, rar).filter { !it.isNullOrBlank() }.joinToString(" ・ ")
            Text(sub, color = ak.muted, fontSize = 11.sp, maxLines = 1)
            // Drops the first five characters and turns '-' into '/'. For a year-month-day string
            // this leaves month/day. If updated is five characters or shorter, the result is
            // empty.
            val up = card.updated.drop(5).replace('-', '/')
            Text(tcgShop() + "の販売価格・" + up, color = ak.muted, fontSize = 11.sp, maxLines = 1)
        }
        Spacer(Modifier.width(6.dp))
        Column(horizontalAlignment = Alignment.End) {
            // A null price leaves this line out.
            card.price?.let {
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(fontFamily = akFonts.display, fontSize = 16.sp)) { append(yen(it)) }
                        withStyle(SpanStyle(color = ak.muted, fontSize = 10.sp, fontWeight = FontWeight.Bold)) { append("円") }
                    },
                    color = ak.ink
                )
            }
            // The sign comes from the prefix, so the negative branch passes -d to keep yen from
            // printing a second minus. A null diff shows no line at all.
            card.diff?.let { d ->
                val (text, color) = when {
                    d > 0 -> "▲+${yen(d)}" to warn
                    d == 0 -> "±0" to ak.muted
                    else -> "▼-${yen(-d)}" to blue
                }
                Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
