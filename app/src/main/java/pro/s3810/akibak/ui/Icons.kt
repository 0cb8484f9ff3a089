/*
 * Builds 24×24 Compose vector icons from SVG path text, which circle() and rect() can generate and
 * icon() parses with addPathNodes.
 */
package pro.s3810.akibak.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * Traces the circle as two half arcs from its left point, because one arc ending where it starts
 * draws nothing; circle(12,12,4) starts at 8,12.
 */
internal fun circle(cx: Float, cy: Float, r: Float): String {
    return "M${cx - r},${cy}a$r,$r 0 1,0 ${2 * r},0a$r,$r 0 1,0 ${-2 * r},0z"
}

/**
 * hw and hh are the straight edge lengths between corners, so w=18, rx=2 gives hw=14; the path
 * then runs clockwise from the top edge.
 */
internal fun rect(x: Float, y: Float, w: Float, h: Float, rx: Float): String {
    val hw = w - 2 * rx
    val hh = h - 2 * rx
    return "M${x + rx},${y}h${hw}a$rx,$rx 0 0 1 $rx,${rx}v${hh}a$rx,$rx 0 0 1 ${-rx},${rx}h${-hw}a$rx,$rx 0 0 1 ${-rx},${-rx}v${-hh}a$rx,$rx 0 0 1 ${rx},${-rx}z"
}

// Paths prefixed with "F:" are filled; all others are drawn as round 2px strokes.
internal fun icon(name: String, vararg paths: String): ImageVector {
    val b = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
    // Each string becomes its own path in the given order, so later paths paint over earlier ones.
    for (p in paths) {
        if (p.startsWith("F:")) {
            b.addPath(pathData = addPathNodes(p.removePrefix("F:")), fill = SolidColor(Color.Black))
        } else {
            b.addPath(
                pathData = addPathNodes(p),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }
    return b.build()
}
