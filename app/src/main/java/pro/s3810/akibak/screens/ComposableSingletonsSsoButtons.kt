package pro.s3810.akibak.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Google でログイン ボタン
internal val lambda_905664494: @Composable RowScope.() -> Unit
    @JvmName("lambda-905664494")
    get() = _lambda_905664494

/**
 * The null contentDescription makes screen readers skip the logo and read only the Text label. The
 * 10.dp spacer sets the gap between icon and text.
 */
private val _lambda_905664494: @Composable RowScope.() -> Unit = {
    Image(
        painter = googleG,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(10.dp))
    Text("Google でログイン", fontSize = 15.sp, fontWeight = FontWeight.Medium)
}
