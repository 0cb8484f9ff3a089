package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.moe

// Passes the agency item's key on without its "agency:" prefix.
private fun agencyGridItemClick(onAgencyClick: (String) -> Unit, agencyItem: Oshi) {
    // A key without the prefix passes through unchanged.
    onAgencyClick(agencyItem.key.removePrefix("agency:"))
}

@Composable
fun SearchField(value: String, placeholder: String, onChange: (String) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(ak.surface)
            .border(1.5.dp, ak.line, RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(AkIcons.search, null, modifier = Modifier.size(18.dp), tint = ak.muted)
        Spacer(Modifier.width(8.dp))
        // Weight lets the text area take the width left between the icons.
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder sits under the field in the same Box and goes away at the first
            // typed character.
            if (value.isEmpty()) Text(placeholder, color = ak.muted, fontSize = 13.sp, maxLines = 1)
            // The field only shows the value passed in, so the caller must store what onChange
            // gives and pass it back, or typing has no visible effect.
            BasicTextField(value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), textStyle = TextStyle(color = ak.ink, fontSize = 14.sp), singleLine = true, cursorBrush = SolidColor(moe))
        }
        // The clear icon appears only when there is text, and it clears by sending "" through the
        // same onChange path.
        if (value.isNotEmpty()) Icon(AkIcons.close, "消す", modifier = Modifier.size(18.dp).clip(RoundedCornerShape(50)).clickable { onChange("") }, tint = ak.muted)
    }
}
