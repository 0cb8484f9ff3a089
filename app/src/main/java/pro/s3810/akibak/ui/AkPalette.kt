/*
 * Groups fourteen named Compose colours into one immutable value; as a data class it gets value
 * equality and copy() for overrides.
 */
package pro.s3810.akibak.ui

import androidx.compose.ui.graphics.Color

data class AkPalette(
    val ground: Color,
    val surface: Color,
    val ink: Color,
    val muted: Color,

    val line: Color,
    val moeSoft: Color,
    val moePale: Color,

    val warnSoft: Color,
    val goldSoft: Color,
    val goldInk: Color,
    val dennoSoft: Color,

    val myBar: Color,
    val toggleOff: Color,
)
