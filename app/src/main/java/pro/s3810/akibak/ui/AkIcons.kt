/*
 * Builds the app's line icons as Compose ImageVector values from SVG path data, held in the
 * AkIcons singleton. Each icon is one icon() call with a name and one or more path strings: some
 * written out, some from the rect() and circle() helpers, and some prefixed with "F:". Screens
 * read either the capitalised properties or the lowercase @JvmField aliases at the end, which hold
 * the very same instances. Object properties initialise top to bottom, so every alias and every
 * reuse, such as StarLine, must sit below the icon it copies.
 */
package pro.s3810.akibak.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** デザインの線アイコン（SVG パス→ImageVector） */
object AkIcons {
    /**
     * Every icon is built when AkIcons is first touched, not on first use.
     */
    val Home: ImageVector = icon("home", "M3 11l9-7 9 7v9a1 1 0 0 1-1 1h-5v-6H9v6H4a1 1 0 0 1-1-1z")
    /**
     * After the rect() outline, the path draws a rule along y 10 from x 3 to 21, plus two ticks at
     * x 8 and 16 that run from y 3 to 7.
     */
    val Cal: ImageVector = icon("cal", rect(3f, 5f, 18f, 16f, 2.5f), "M3 10h18M8 3v4M16 3v4")
    val Heart: ImageVector = icon("heart", "M12 20s-7.5-4.6-9.2-9.3A4.8 4.8 0 0 1 12 7.2a4.8 4.8 0 0 1 9.2 3.5C19.5 15.4 12 20 12 20z")
    val Search: ImageVector = icon("search", circle(11f, 11f, 7f), "M20.5 20.5L16 16")
    val Bell: ImageVector = icon("bell", "M6 16.5V11a6 6 0 0 1 12 0v5.5l1.8 1.8H4.2z", "M10 21a2.2 2.2 0 0 0 4 0")
    /**
     * Around the centre (12, 12), each spoke covers distance 6.6 to 9.2, so it starts on the
     * radius-6.6 circle. For example, "M12 2.8v2.6" runs from y 2.8 to 5.4. The diagonals start
     * about 6.5 from the centre, since 4.6 × √2 ≈ 6.5.
     */
    val Gear: ImageVector = icon("gear",
        circle(12f, 12f, 3.2f), "M12 2.8v2.6M12 18.6v2.6M2.8 12h2.6M18.6 12h2.6M5.5 5.5l1.9 1.9M16.6 16.6l1.9 1.9M5.5 18.5l1.9-1.9M16.6 7.4l1.9-1.9",
        circle(12f, 12f, 6.6f))
    val Back: ImageVector = icon("back", "M15 5l-7 7 7 7")
    val Chev: ImageVector = icon("chev", "M9 5l7 7-7 7")
    /**
     * One triangle with a 15-unit left edge from (7, 4.5) to (7, 19.5), whose apex (20, 12) sits
     * level with that edge's midpoint.
     */
    val Play: ImageVector = icon("play", "F:M7 4.5v15l13-7.5z")
    val Figure: ImageVector = icon("figure", circle(12f, 5.5f, 2.8f), "M8.5 21l.8-8.5h5.4l.8 8.5M9.3 12.5L6.5 9M14.7 12.5l2.8-3.5M7 21h10")
    val Cos: ImageVector = icon("cos", rect(3f, 7f, 18f, 13f, 2.5f), circle(12f, 13.5f, 3.6f), "M8 7l1.8-3h4.4L16 7")
    val Asmr: ImageVector = icon("asmr", "M4 15v-3a8 8 0 0 1 16 0v3", rect(3f, 14f, 4.5f, 7f, 1.8f), rect(16.5f, 14f, 4.5f, 7f, 1.8f))
    /**
     * Only the small triangle carries "F:". Its apex (14.5, 10.5) is level with the midpoint of
     * its 5-unit left edge at x 10.2.
     */
    val Vtuber: ImageVector = icon("vtuber", rect(2.5f, 4f, 19f, 13f, 2.5f), "M8 21h8M12 17v4", "F:M10.2 8v5l4.3-2.5z")
    val Tcg: ImageVector = icon("tcg", rect(3.5f, 7f, 10f, 14f, 1.8f), "M10 3.5h8.2a1.8 1.8 0 0 1 1.8 1.8v10.4a1.8 1.8 0 0 1-1.8 1.8H13.5")
    val Pin: ImageVector = icon("pin", "M12 21.5s-6.5-6.4-6.5-11.5a6.5 6.5 0 0 1 13 0c0 5.1-6.5 11.5-6.5 11.5z", circle(12f, 10f, 2.3f))
    val User: ImageVector = icon("user", circle(12f, 8f, 4f), "M4 21a8 8 0 0 1 16 0")
    val Clock: ImageVector = icon("clock", circle(12f, 12f, 9f), "M12 7v5.2l3.3 2")
    val Map: ImageVector = icon("map", "M9 4L3 6v14l6-2 6 2 6-2V4l-6 2z", "M9 4v14M15 6v14")
    val Out: ImageVector = icon("out", "M14 4h6v6M20 4l-9 9M18 14v5a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1h5")
    val Chart: ImageVector = icon("chart", "M5 20V11M11 20V5M17 20v-7M3 20.5h18")
    /**
     * circle() yields a path string here, so "F:" can be prefixed to it as to literal paths.
     */
    val Dots: ImageVector = icon("dots", "F:" + circle(5.5f, 12f, 1.4f), "F:" + circle(12f, 12f, 1.4f), "F:" + circle(18.5f, 12f, 1.4f))

    /**
     * Repeats the Cal outline and adds a downward arrow.
     */
    val Import: ImageVector = icon("import", rect(3f, 5f, 18f, 16f, 2.5f), "M3 10h18M8 3v4M16 3v4M12 13v5M9.5 15.5L12 18l2.5-2.5")

    val Sns: ImageVector = icon("sns", "M4 9.5v5l12 5V4.5z", "M16 9a3 3 0 0 1 0 6M7 15.5l1 5h3l-1-4")

    val Check: ImageVector = icon("check", "M5 12.5l4.5 4.5L19 7.5")
    val Plus: ImageVector = icon("plus", "M12 5v14M5 12h14")
    val Close: ImageVector = icon("close", "M6 6l12 12M18 6L6 18")
    val Ticket: ImageVector = icon("ticket", "M3 8a2 2 0 0 0 2-2h14a2 2 0 0 0 2 2v2a2 2 0 0 0 0 4v2a2 2 0 0 0-2 2H5a2 2 0 0 0-2-2v-2a2 2 0 0 0 0-4z", "M14 7v2M14 11v2M14 15v2")
    val Share: ImageVector = icon("share", circle(6f, 12f, 2.5f), circle(18f, 6f, 2.5f), circle(18f, 18f, 2.5f), "M8.2 10.8l7.6-3.6M8.2 13.2l7.6 3.6")
    /**
     * The second subpath is a 0.5-unit stroke at y 7.5, above the 6-unit stem. Warn uses a
     * 0.3-unit stroke in the same place.
     */
    val Info: ImageVector = icon("info", circle(12f, 12f, 9f), "M12 11v6M12 7.5v.5")
    val Wrench: ImageVector = icon("wrench", "M14.5 6.5a4 4 0 0 0 5 5L12 19a2.1 2.1 0 0 1-3-3l7.5-7.5", "M14.5 6.5l3-3a4 4 0 0 0-5 5")
    val Shirt: ImageVector = icon("shirt", "M8 3l-5 3 2 4 3-1.5V21h8V8.5L19 10l2-4-5-3a4 4 0 0 1-8 0z")
    val Cup: ImageVector = icon("cup", "M5 8h12v6a5 5 0 0 1-5 5h-2a5 5 0 0 1-5-5z", "M17 10h1.5a2.5 2.5 0 0 1 0 5H17M9 3v2.5M13 3v2.5")
    val Shop: ImageVector = icon("shop", "M4 9l1.5-5h13L20 9M4 9h16v11H4zM9 20v-6h6v6")
    val Mic: ImageVector = icon("mic", rect(9f, 3f, 6f, 11f, 3f), "M5.5 11a6.5 6.5 0 0 0 13 0M12 17.5V21M8.5 21h7")
    val Logout: ImageVector = icon("logout", "M10 5H5v14h5M15 8l4 4-4 4M19 12H9")
    val Shield: ImageVector = icon("shield", "M12 3l8 3v6c0 4.5-3.4 8-8 9-4.6-1-8-4.5-8-9V6z")
    val Doc: ImageVector = icon("doc", "M6 3h8l4 4v14H6z", "M14 3v4h4M9 12h6M9 16h6")
    /**
     * The large-arc flag is 1, so the radius-8 arc from (20, 11) goes the long way round and ends
     * at (17.7, 16.7). The second subpath draws the corner that meets the arc's start at (20, 11).
     */
    val Refresh: ImageVector = icon("refresh", "M20 11a8 8 0 1 0-2.3 5.7M20 5v6h-6")
    val Star: ImageVector = icon("star", "M12 3l2.7 5.8 6.3.7-4.7 4.3 1.3 6.2L12 16.9 6.4 20l1.3-6.2L3 9.5l6.3-.7z")
    val Warn: ImageVector = icon("warn", "M12 3.5l9.5 16.5h-19z", "M12 10v4.5M12 17.5v.3")
    /**
     * Same path as HeartLine; the two differ only by the "F:" prefix.
     */
    val HeartFill: ImageVector = icon("heart-f", "F:M12 20.5s-7.8-4.8-9.6-9.7A5 5 0 0 1 12 7.1a5 5 0 0 1 9.6 3.7C19.8 15.7 12 20.5 12 20.5z")
    val HeartLine: ImageVector = icon("heart-l", "M12 20.5s-7.8-4.8-9.6-9.7A5 5 0 0 1 12 7.1a5 5 0 0 1 9.6 3.7C19.8 15.7 12 20.5 12 20.5z")
    /**
     * Reuses Star's path with "F:" added, whereas StarLine below points at the Star instance
     * itself.
     */
    val StarFill: ImageVector = icon("star-f", "F:M12 3l2.7 5.8 6.3.7-4.7 4.3 1.3 6.2L12 16.9 6.4 20l1.3-6.2L3 9.5l6.3-.7z")
    /**
     * Same instance as Star. Object properties initialise in declaration order, so this must stay
     * below Star or it reads null.
     */
    val StarLine: ImageVector = Star

    // 画面側の呼び名（小文字）。中身は上の同名のアイコンで、上より後に置く。
    // 大文字の名前と getter がぶつからないよう、フィールドとして出す。
    @JvmField val asmr: ImageVector = Asmr
    /**
     * Only some icons get a lowercase alias: Map, Play, Star, Ticket, Mic and several others are
     * reached only by their capitalised names. Each alias copies a reference, so no icon is built
     * twice.
     */
    @JvmField val back: ImageVector = Back
    @JvmField val bell: ImageVector = Bell
    @JvmField val cal: ImageVector = Cal
    @JvmField val chart: ImageVector = Chart
    @JvmField val check: ImageVector = Check
    @JvmField val chev: ImageVector = Chev
    @JvmField val clock: ImageVector = Clock
    @JvmField val close: ImageVector = Close
    @JvmField val cos: ImageVector = Cos
    @JvmField val doc: ImageVector = Doc
    @JvmField val dots: ImageVector = Dots
    @JvmField val figure: ImageVector = Figure
    @JvmField val gear: ImageVector = Gear
    @JvmField val heart: ImageVector = Heart
    @JvmField val heartFill: ImageVector = HeartFill
    @JvmField val heartLine: ImageVector = HeartLine
    @JvmField val home: ImageVector = Home
    @JvmField val `import`: ImageVector = Import
    @JvmField val info: ImageVector = Info
    @JvmField val out: ImageVector = Out
    @JvmField val pin: ImageVector = Pin
    @JvmField val plus: ImageVector = Plus
    @JvmField val refresh: ImageVector = Refresh
    @JvmField val search: ImageVector = Search
    @JvmField val share: ImageVector = Share
    @JvmField val sns: ImageVector = Sns
    @JvmField val tcg: ImageVector = Tcg
    @JvmField val user: ImageVector = User
    @JvmField val vtuber: ImageVector = Vtuber
    @JvmField val warn: ImageVector = Warn
    /**
     * The aliases above run in alphabetical order. The extra `more` after them points at Chev, so
     * chev and more are one instance.
     */
    @JvmField val wrench: ImageVector = Wrench
    /** 行の右端の「›」。 */
    @JvmField val more: ImageVector = Chev
}
