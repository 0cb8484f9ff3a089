/*
 * Draws the sign-in buttons for Google, Apple and LINE on one shared rounded 48dp button shape.
 * Each public function passes its colours and row content to the private SsoButton, which adds a
 * grey border only when the background is exactly white, so only the Google button gets one. The
 * Google and Apple buttons show a placeholder mark, a 10dp spacer and a 15sp label, while the LINE
 * button shows only its label. googleG is a painter that fills its bounds with a blue circle.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Google の「G」の代わりの印（青い丸ひとつ）。 */
val googleG: Painter = object : Painter() {
    // An unspecified intrinsic size gives the painter no size of its own, so it takes the size set
    // by its modifier, which is 18dp in the Google button.
    override val intrinsicSize: Size get() = Size.Unspecified
    // With no radius or centre given, drawCircle fills a circle of half the shorter side, centred
    // in the draw area.
    override fun DrawScope.onDraw() { drawCircle(Color(0xFF4285F4)) }
}

// ログインボタンの共通の形（丸い端の横長ボタン）
@Composable
private fun SsoButton(
    bg: Color, fg: Color, enabled: Boolean, onClick: () -> Unit, modifier: Modifier,
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick = onClick,
    modifier = modifier.fillMaxWidth().height(48.dp),
    enabled = enabled,
    shape = RoundedCornerShape(24.dp),
    colors = ButtonDefaults.buttonColors(containerColor = bg, contentColor = fg),
    border = if (bg == Color.White) BorderStroke(1.dp, Color(0xFF747775)) else null,
    content = content,
)

// Google でログイン ボタン
@Composable
fun GoogleSignInButton(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) =
    SsoButton(Color.White, Color(0xFF1F1F1F), enabled, onClick, modifier) {
        /**
         * The null contentDescription makes screen readers skip the logo and read only the Text label. The
         * 10.dp spacer sets the gap between icon and text.
         */
        Image(
            painter = googleG,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text("Google でログイン", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }

/** Android には Apple の純正ボタンが無いので描いて出す（黒地に白）。 */
@Composable
fun AppleButtonDrawn(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) =
    SsoButton(Color.Black, Color.White, enabled, onClick, modifier) {
        // Apple のマークの代わりの印
        Box(Modifier.size(16.dp).background(Color.White, CircleShape))
        // This uses the same 10dp gap as the Google button, so the two marks sit the same distance
        // from their labels.
        Spacer(Modifier.width(10.dp))
        Text("Apple でログイン", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }

/**
 * The green background is not white, so this button has no border, and with no icon its label is
 * centred alone.
 */
@Composable
fun LineSignInButton(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) =
    SsoButton(Color(0xFF06C755), Color.White, enabled, onClick, modifier) {
        Text("LINE でログイン", fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
