/*
 * Sets up the app theme and a few small themed drawing helpers. AkibaTheme picks the dark or light
 * Material3 scheme and the matching AkPalette from the system dark setting, then provides that
 * palette and two font families through composition locals. The ak and akFonts getters read those
 * locals, so inside AkibaTheme content they return the chosen values; outside it they fall back to
 * the light palette and the default and monospace families. Mark, Tag, LegendRow and Swatch draw
 * marks, pills, a legend and colour samples, taking their neutral colours from the current theme.
 */
package pro.s3810.akibak.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.Font
import pro.s3810.akibak.resources.Res
import pro.s3810.akibak.resources.dela_gothic_one
import pro.s3810.akibak.resources.dot_gothic16

// 両テーマ共通の固定色
val Moe = Color(0xFFEE5C97)
val Warn = Color(0xFFE0445C)
val Gold = Color(0xFFE89B1C)
val Denno = Color(0xFF12A9BA)
val Live = Color(0xFFE5243B)
val Other = Color(0xFF9A8A95)
val Blue = Color(0xFF2E7DD6)

/** Material3 用の配色 */
private val light = lightColorScheme(
    primary = Moe,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE1EC),
    onPrimaryContainer = Color(0xFF3E0021),
    secondary = Denno,
    secondaryContainer = Color(0xFFDDF6F8),
    tertiary = Gold,
    background = Color(0xFFFFF5F8),
    surface = Color(0xFFFFF5F8),
    onSurface = Color(0xFF2B1D2A),
    onSurfaceVariant = Color(0xFF86707F),
    outlineVariant = Color(0xFFF1D9E3),
    surfaceContainer = Color(0xFFFFFFFF),
    surfaceContainerHigh = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFFFFAFC),
)
/**
 * Roles not listed here keep darkColorScheme's own defaults, as in the light scheme above.
 */
private val dark = darkColorScheme(
    primary = Color(0xFFFF7FB0),
    onPrimary = Color(0xFF3E0021),
    primaryContainer = Color(0xFF3C2231),
    onPrimaryContainer = Color(0xFFFFD9E4),
    secondary = Color(0xFF4FD6E4),
    secondaryContainer = Color(0xFF16313A),
    tertiary = Color(0xFFFFB547),
    background = Color(0xFF1A1219),
    surface = Color(0xFF1A1219),
    onSurface = Color(0xFFF6E9F0),
    onSurfaceVariant = Color(0xFFB79FB0),
    outlineVariant = Color(0xFF3A2A37),
    surfaceContainer = Color(0xFF251A24),
    surfaceContainerHigh = Color(0xFF2C1F2B),
    surfaceContainerLow = Color(0xFF211720),
)

/**
 * These arguments are positional, so their order must match AkPalette's constructor. lightAk is
 * also the default for LocalAk.
 */
private val lightAk = AkPalette(
    Color(0xFFFFF5F8),
    Color.White,
    Color(0xFF2B1D2A),
    Color(0xFF86707F),
    Color(0xFFF1D9E3),
    Color(0xFFFFE1EC),
    Color(0xFFFFE9F1),
    Color(0xFFFDE3E7),
    Color(0xFFFFF1D6),
    Color(0xFFB5740A),
    Color(0xFFDDF6F8),
    Color(0xFFCDBFC8),
    Color(0xFFD9CCD3),
)
private val darkAk = AkPalette(
    Color(0xFF1A1219),
    Color(0xFF251A24),
    Color(0xFFF6E9F0),
    Color(0xFFB79FB0),
    Color(0xFF3A2A37),
    Color(0xFF3C2231),
    Color(0xFF2E1D29),
    Color(0xFF3D1E25),
    Color(0xFF3A2C14),
    Color(0xFFFFC56B),
    Color(0xFF16313A),
    Color(0xFF6A5A66),
    Color(0xFF4A3B46),
)

/**
 * A static local does not track individual reads, so changing the provided value recomposes the
 * whole subtree under the provider. That suits values that change as rarely as a theme.
 */
private val LocalAk = staticCompositionLocalOf { lightAk }
private val LocalFonts = staticCompositionLocalOf { AkFonts(FontFamily.Default, FontFamily.Monospace) }

/**
 * ReadOnlyComposable lets this getter read the local without creating its own restart group.
 */
val ak: AkPalette
    @Composable @ReadOnlyComposable get() = LocalAk.current

val akFonts: AkFonts
    @Composable @ReadOnlyComposable get() = LocalFonts.current

@Composable
fun AkibaTheme(content: @Composable () -> Unit) {
    // This follows the system setting, so a change in dark mode recomposes the theme with the
    // other palette and scheme.
    val isDark = isSystemInDarkTheme()
    // The resource Font is itself a composable call, so the families are built here during
    // composition rather than as top-level vals like the palettes.
    val fonts = AkFonts(
        FontFamily(Font(Res.font.dela_gothic_one, FontWeight.Normal)),
        FontFamily(Font(Res.font.dot_gothic16, FontWeight.Normal)),
    )
    CompositionLocalProvider(
        LocalAk provides (if (isDark) darkAk else lightAk),
        LocalFonts provides fonts,
    ) {
        // MaterialTheme is nested inside the provider, so content sees both the Material scheme
        // and ak/akFonts.
        MaterialTheme(colorScheme = if (isDark) dark else light, content = content)
    }
}

/** 名前付きグラデの1組。first=薄い終端, second=本色。 */
fun gradOf(c: Color): Pair<Color, Color> = lerp(Color.White, c, 0.30f) to c

/**
 * Most shapes fit a size-by-size box, but two do not. With size 10dp, Deadline is an 8dp square
 * turned into a diamond about 11.3dp across, and Mine is a 14dp by 4dp bar.
 */
@Composable
fun Mark(shape: Shape, color: Color, size: Dp = 8.dp) {
    when (shape) {
        Shape.Go -> Box(Modifier.size(size).clip(CircleShape).background(color))
        Shape.Kini -> Box(Modifier.size(size).clip(CircleShape).border(1.6.dp, color, CircleShape))
        // rotate only changes drawing, not layout, so the diamond's corners extend past its
        // 0.8×size box.
        Shape.Deadline -> Box(
            Modifier.size(size * 0.8f).rotate(45f).background(color, RoundedCornerShape(1.dp))
        )
        // This is a right-pointing triangle that starts 12% in from the left edge and has its tip
        // at the middle of the right edge.
        Shape.Stream -> Canvas(Modifier.size(size)) {
            val w = this.size.width
            val h = this.size.height
            Path().apply {
                moveTo(w * 0.12f, 0f)
                lineTo(w, h / 2f)
                lineTo(w * 0.12f, h)
                close()
            }.let { drawPath(it, color) }
        }
        // The bar's height is fixed at 4dp whatever size is passed.
        Shape.Mine -> Box(
            Modifier
                .size(width = size * 1.4f, height = 4.dp)
                .background(color, RoundedCornerShape(2.dp))
        )
    }
}

/** 角丸の色付きピル。 */
@Composable
fun Tag(text: String, color: Color, fg: Color = Color.White) {
    // RoundedCornerShape(50) is 50 percent, which gives fully round ends. clip comes before
    // background so the fill is clipped, and padding comes after it so the colour also fills the
    // padded area.
    Text(
        text,
        color = fg,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color)
            .padding(horizontal = 9.dp, vertical = 1.dp),
    )
}

/** マークの凡例。 */
@Composable
fun LegendRow(showMine: Boolean = false, showStream: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The three base marks always appear; when both flags are set, Stream comes before Mine.
        val items = buildList {
            add(Shape.Go to "行く")
            add(Shape.Kini to "気になる")
            add(Shape.Deadline to "締切")
            if (showStream) add(Shape.Stream to "配信")
            if (showMine) add(Shape.Mine to "スマホの予定")
        }
        items.forEach { (shape, label) ->
            val col = if (shape == Shape.Mine) ak.myBar else MaterialTheme.colorScheme.onSurfaceVariant
            Mark(shape, col, 10.dp)
            Spacer(Modifier.width(4.dp))
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
            // The gap also follows the last item, leaving 12dp of trailing space.
            Spacer(Modifier.width(12.dp))
        }
    }
}

/** パレットの丸見本（選択時はリングとチェック）。 */
@Composable
fun Swatch(color: Color, selected: Boolean = false, size: Dp = 34.dp) {
    // The composition local is read here because the Canvas draw lambda is not composable.
    val surface = ak.surface
    Canvas(Modifier.size(size + 10.dp)) {
        // Inside the lambda, size is the Dp parameter, because it shadows DrawScope.size. Canvas
        // dimensions therefore need this.size. With 34dp, radius is 17dp inside a 44dp canvas.
        val s = size.toPx()
        val radius = s / 2f
        if (selected) {
            // Canvas is 10dp wider than the swatch, so this ring of radius + 5dp fills it
            // edge to edge. The surface disc at +3dp leaves a 2dp coloured ring and a 3dp gap.
            drawCircle(color, radius = radius + 5.dp.toPx())
            drawCircle(surface, radius = radius + 3.dp.toPx())
        }
        // The swatch disc is drawn last, on top of the surface disc, which leaves only the gap and
        // the outer ring visible.
        drawCircle(color, radius = radius)
        if (selected) {
            // The tick's coordinates are fractions of the whole canvas, including the 10dp ring
            // margin. The path is left open, so the stroke draws two segments and not a triangle.
            val w = this.size.width
            val h = this.size.height
            val check = Path().apply {
                moveTo(w * 0.33f, h * 0.52f)
                lineTo(w * 0.45f, h * 0.64f)
                lineTo(w * 0.68f, h * 0.38f)
            }
            drawPath(check, Color.White, style = Stroke(width = 2.5.dp.toPx()))
        }
    }
}
