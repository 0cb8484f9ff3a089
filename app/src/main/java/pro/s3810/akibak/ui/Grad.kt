/*
 * Defines nine fixed two-colour gradients, each stored as a pale start colour and a stronger end
 * colour in ARGB literal form.
 */
package pro.s3810.akibak.ui

import androidx.compose.ui.graphics.Color

enum class Grad(val from: Color, val to: Color) {
    Figure(Color(0xFFFFC3D9),     Color(0xFFEE5C97)),
    Cos(   Color(0xFFFFD0B5),     Color(0xFFEF6F7E)),
    Asmr(  Color(0xFFD9CCFF),     Color(0xFF8C6BE0)),
    Vtuber(Color(0xFFB5EDF3),     Color(0xFF12A9BA)),
    Tcg(   Color(0xFFFFE3A8),     Color(0xFFE89B1C)),
    Akiba( Color(0xFFBFE0FF),     Color(0xFF3F7FE0)),
    Cal(   Color(0xFFFFB9CF),     Color(0xFFE0447C)),
    Oshi(  Color(0xFFFFC6DA),     Color(0xFFD8567E)),
    Night( Color(0xFFD7B8FF),     Color(0xFF6A3FB5)),
    /**
     * The semicolon closes the entry list, which Kotlin requires before the enum body can declare
     * pair().
     */
    ;

    /** (薄い終端, 本色) の組。gradOf と同じ形。 */
    fun pair(): Pair<Color, Color> = from to to
}
