/*
 * Shared Compose building blocks for the app's screens: color aliases, text styles, cards, setting
 * rows, buttons, chips, tabs, grids and image frames, all colored from the palette `ak` and fonts
 * from `akFonts`. Selection state such as a switch value or selected index is owned by the caller
 * and passed in, with changes reported back through onChange or onSelect lambdas. The pieces build
 * on one another: EmptyCard, SettingGroup and TierDiagram wrap CardBox, CatTabs translates keys
 * into a FilterRow index, and FilterRow and MiniSelect share the private Chip. The only state kept
 * here is scroll position, remembered per call site by Rail and FilterRow.
 */
package pro.s3810.akibak.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import pro.s3810.akibak.data.Tier

// 画面側の呼び名（中身は Theme.kt の固定色）
val moe: Color = Moe
/**
 * Plain top-level vals, so they can be read outside composition, unlike Ak below, which needs a
 * composable context.
 */
val warn: Color = Warn
val gold: Color = Gold
val denno: Color = Denno
val live: Color = Live
val other: Color = Other
val blue: Color = Blue

/** ak の別名。 */
val Ak: AkPalette
    /**
     * ReadOnlyComposable lets the getter be read without adding its own recomposition group, but
     * it can still only be called from composable code.
     */
    @Composable @ReadOnlyComposable get() = ak

/** 見出しの書体（Dela Gothic One）。 */
@Composable
@ReadOnlyComposable
fun displayStyle(size: TextUnit, color: Color): TextStyle =
    TextStyle(color = color, fontSize = size, fontFamily = akFonts.display)

/** ドット風の書体（DotGothic16）。 */
@Composable
@ReadOnlyComposable
fun dotStyle(size: TextUnit, color: Color): TextStyle =
    TextStyle(color = color, fontSize = size, fontFamily = akFonts.dot)

/** YouTube 動画のサムネイル URL。 */
fun ytThumb(id: String): String = "https://i.ytimg.com/vi/$id/mqdefault.jpg"

/** 枠線つきの角丸カード。onClick があれば押せる。 */
@Composable
fun CardBox(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters: clip comes before background and clickable, so both the fill and the
    // ripple stay inside the 16.dp corners. With a null onClick the empty Modifier is used, so the
    // card is neither clickable nor focusable.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ak.surface)
            .border(1.5.dp, ak.line, RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        content = content,
    )
}

/** 中身がないときのカード。 */
@Composable
fun EmptyCard(text: String) {
    // No onClick is passed, so the empty state never reacts to taps.
    CardBox {
        // fillMaxWidth is needed for TextAlign.Center to center across the whole card rather than
        // within the text's own width.
        Text(
            text, Modifier.fillMaxWidth().padding(16.dp),
            color = ak.muted, fontSize = 12.5.sp, lineHeight = 19.sp, textAlign = TextAlign.Center,
        )
    }
}

/** 小さな注記。既定の上あきは modifier で置き換えられる。 */
@Composable
fun Note(text: String, modifier: Modifier = Modifier.padding(top = 8.dp)) {
    // Passing any modifier replaces the default top padding entirely, so a caller who still wants
    // that spacing must include it.
    Text(text, modifier, color = ak.muted, fontSize = 11.5.sp, lineHeight = 17.sp)
}

/** ヒントの囲み（アイコンと説明）。 */
@Composable
fun Hint(icon: ImageVector, text: String, modifier: Modifier = Modifier) {
    // padding comes after background, so the 12.dp is inner space inside the pale fill.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ak.moePale).padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The null contentDescription treats the icon as decorative, leaving the text to carry the
        // meaning.
        Icon(icon, null, Modifier.size(18.dp), tint = moe)
        Spacer(Modifier.width(8.dp))
        Text(text, color = ak.ink, fontSize = 12.sp, lineHeight = 18.sp)
    }
}

/** 節の見出し（英字の小見出し＋表示書体の題）。onAll で「すべて見る」を出す。 */
@Composable
fun SecHead(
    en: String,
    title: String,
    tint: Color = moe,
    modifier: Modifier = Modifier.padding(top = 22.dp),
    onAll: (() -> Unit)? = null,
) {
    // Bottom alignment keeps the link level with the larger title line rather than the small label
    // above it.
    Row(modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.Bottom) {
        // weight(1f) gives the heading all remaining width and pushes the link to the right edge.
        Column(Modifier.weight(1f)) {
            Text(en, style = dotStyle(11.sp, tint))
            Text(title, style = displayStyle(17.sp, ak.ink))
        }
        if (onAll != null) {
            // padding after clickable sits inside the clickable area, so the 4.dp enlarges the
            // touch target.
            Text(
                "すべて見る ›", Modifier.clickable(onClick = onAll).padding(4.dp),
                color = ak.muted, fontSize = 12.sp,
            )
        }
    }
}

/** 設定グループの上の小見出し。 */
@Composable
fun GroupLabel(text: String, top: Dp = 18.dp) {
    // Only the top gap is adjustable; start and bottom spacing stay fixed.
    Text(
        text, Modifier.padding(start = 4.dp, top = top, bottom = 6.dp),
        color = ak.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

/** 設定の行をまとめる角丸の枠。 */
@Composable
fun SettingGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // No onClick is passed, so the group itself never handles taps; each row inside handles its
    // own.
    CardBox(modifier, content = content)
}

/** グループ内の行の区切り線。 */
@Composable
fun RowLine() {
    // Horizontal padding is applied before height and background, so the 1.dp line is inset 14.dp
    // on both sides, matching SRow's horizontal padding.
    Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(ak.line))
}

/**
 * 設定・リンクの1行。on を渡すとスイッチを出し、行を押しても切り替わる。
 * trailing は右端の中身（外部リンクの印など）。
 */
@Composable
fun SRow(
    title: String,
    desc: String? = null,
    icon: ImageVector? = null,
    on: Boolean? = null,
    onChange: ((Boolean) -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // An explicit onClick wins. Otherwise, if both on and onChange are given, a tap toggles the
    // value: with on = true, onChange set and onClick null, a tap calls onChange(false). In any
    // other case tap is null and the row is not clickable.
    val tap = onClick ?: if (on != null && onChange != null) { { onChange(!on) } } else null
    // clickable comes before padding, so the whole padded row is the touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (tap != null) Modifier.clickable(onClick = tap) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(20.dp), tint = moe)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = ak.ink)
            // Only a null desc removes the second line; an empty string still adds a Text.
            if (desc != null) Text(desc, fontSize = 11.5.sp, color = ak.muted)
        }
        // When a row has both, the trailing content comes before the switch.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
        if (on != null) {
            Spacer(Modifier.width(8.dp))
            // onChange goes to the Switch directly; Material3 treats a null onCheckedChange as
            // non-interactive, so the switch then only shows its state.
            Switch(
                on, onChange,
                colors = SwitchDefaults.colors(
                    checkedTrackColor = moe,
                    uncheckedThumbColor = Color.White,
                    uncheckedTrackColor = ak.toggleOff,
                    uncheckedBorderColor = ak.toggleOff,
                ),
            )
        }
    }
}

/** 外部で開く印。 */
@Composable
fun OutMark() {
    // Decorative icon with no content description; the enclosing row supplies the text.
    Icon(AkIcons.Out, null, Modifier.size(16.dp), tint = ak.muted)
}

/** 角丸のピルボタン。filled は塗り、ghost は枠だけの控えめな形、small は小型。 */
@Composable
fun PillButton(
    text: String,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    icon: ImageVector? = null,
    color: Color = moe,
    small: Boolean = false,
    ghost: Boolean = false,
    onClick: () -> Unit,
) {
    // filled is checked before ghost, so filled plus ghost gives white text on a color fill, but
    // the border below checks ghost first and uses ak.line.
    val fg = if (filled) Color.White else if (ghost) ak.ink else color
    // RoundedCornerShape(50) means 50 percent of the height, so the ends stay fully round at
    // either size.
    Row(
        modifier
            .clip(RoundedCornerShape(50))
            .background(if (filled) color else if (ghost) Color.Transparent else ak.surface)
            .border(1.5.dp, if (ghost) ak.line else color, RoundedCornerShape(50))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = if (small) 10.dp else 16.dp, vertical = if (small) 4.dp else 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(if (small) 14.dp else 17.dp), tint = fg)
            Spacer(Modifier.width(6.dp))
        }
        // The label is limited to one line.
        Text(text, color = fg, fontSize = if (small) 12.sp else 14.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** 丸いアイコンボタン。filled で丸い下地を付ける。 */
@Composable
fun RoundButton(icon: ImageVector, desc: String, filled: Boolean = false, size: Dp = 40.dp, onClick: () -> Unit) {
    // The circle clip comes before clickable, so the ripple is round even when filled is false and
    // there is no visible background.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .then(if (filled) Modifier.background(ak.surface).border(1.5.dp, ak.line, CircleShape) else Modifier)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the button size: the default 40.dp gives a 20.dp icon.
        Icon(icon, desc, Modifier.size(size * 0.5f), tint = ak.ink)
    }
}

/** 画面内の上部バー（戻る・題・右側の操作）。 */
@Composable
fun AppBar(
    title: String,
    back: String? = null,
    onBack: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The back row appears only when onBack is given, and its label falls back to 戻る when back is
    // null.
    Column(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 10.dp)) {
        if (onBack != null) {
            Row(
                Modifier.clickable(role = Role.Button, onClick = onBack).padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(AkIcons.Back, null, Modifier.size(18.dp), tint = moe)
                Text(back ?: "戻る", color = moe, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) with an ellipsis lets a long title shrink, so the trailing actions keep
            // their room.
            Text(
                title, Modifier.weight(1f), style = displayStyle(22.sp, ak.ink),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // trailing runs in this Row's RowScope, so its content can use weight or align.
            trailing()
        }
    }
}

/** items を cols 列のタイルに並べる。各タイルは渡された Modifier（等幅）を付ける。 */
@Composable
fun <T> TileGrid(items: List<T>, cols: Int, gap: Dp = 8.dp, content: @Composable (T, Modifier) -> Unit) {
    // chunked splits items into rows of cols. For example, 5 items with cols = 2 give rows of 2, 2
    // and 1. cols must be positive, because chunked throws for a size of zero or less.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
        items.chunked(cols).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
                // Each tile receives weight(1f) from this Row, and tiles get equal widths only if
                // content applies that Modifier. In the 5-item example the single last item gets
                // one Spacer beside it and keeps half the width.
                row.forEach { content(it, Modifier.weight(1f)) }
                // 最後の行も同じ幅にそろえる
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 横にスクロールするカードの列。 */
@Composable
fun Rail(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    // rememberScrollState is tied to this call site, so each Rail keeps its own scroll position
    // across recompositions.
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/**
 * A selection pill shared by FilterRow and MiniSelect: on gives a moe fill with white text, and
 * Role.Tab lets accessibility services announce it as a tab.
 */
@Composable
private fun Chip(text: String, on: Boolean, onClick: () -> Unit) {
    // padding is last, inside clickable, so the 12 by 5 dp space around the text is part of the
    // touch target.
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (on) moe else ak.surface)
            .border(1.4.dp, if (on) moe else ak.line, RoundedCornerShape(50))
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (on) Color.White else ak.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1,
    )
}

/** 絞り込みのチップ列（横スクロール）。 */
@Composable
fun FilterRow(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // padding follows horizontalScroll, so the vertical space lies inside the scrolling area.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Selection is an index comparison, so a selected value outside 0 until options.size, such
        // as -1, highlights no chip.
        options.forEachIndexed { i, o -> Chip(o, i == selected) { onSelect(i) } }
    }
}

/** カテゴリのタブ（キーと表示名の組）。 */
@Composable
fun CatTabs(tabs: List<Pair<String, String>>, selected: String?, onSelect: (String) -> Unit) {
    // indexOfFirst returns -1 when selected is null or not among the keys, so no tab is
    // highlighted. With tabs [("a","A"), ("b","B")] and selected "b", index 1 is lit, and tapping
    // chip 0 calls onSelect("a").
    FilterRow(tabs.map { it.second }, tabs.indexOfFirst { it.first == selected }) { onSelect(tabs[it].first) }
}

/** 行の下に出す小さな選択。 */
@Composable
fun MiniSelect(options: List<String>, index: Int, onSel: (Int) -> Unit) {
    // FlowRow wraps chips onto new lines instead of scrolling. The 14.dp start and end padding
    // matches SRow's horizontal padding.
    FlowRow(
        Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        options.forEachIndexed { i, o -> Chip(o, i == index) { onSel(i) } }
    }
}

/** 横いっぱいの切り替えタブ。 */
@Composable
fun Seg(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    // The padding(3.dp) after the pale background leaves a rim of the pale color around the
    // segments.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 8.dp).clip(RoundedCornerShape(50)).background(ak.moePale).padding(3.dp),
    ) {
        options.forEachIndexed { i, o ->
            val on = i == selected
            // weight(1f) splits the width equally among the options. Only the selected segment
            // gets the surface fill and moe text.
            Text(
                o,
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(50))
                    .background(if (on) ak.surface else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(i) }
                    .padding(vertical = 7.dp),
                color = if (on) moe else ak.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, maxLines = 1,
            )
        }
    }
}

/** 枠線だけのピル（Tag の塗らない形）。 */
@Composable
fun LineChip(text: String) {
    // The border is drawn before the padding, so the 1.dp outline surrounds the text and its small
    // inner space. There is no fill, so the parent shows through.
    Text(
        text,
        color = ak.muted,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        modifier = Modifier
            .border(1.dp, ak.line, RoundedCornerShape(50))
            .padding(horizontal = 9.dp, vertical = 1.dp),
    )
}

/** 淡い下地に色文字のピル。 */
@Composable
fun SoftChip(text: String, bg: Color, fg: Color) = Tag(text, bg, fg)

/** 丸いアバター。initial で名前の1文字目を出す。 */
@Composable
fun Avatar(name: String, color: Color, size: Dp = 40.dp, initial: Boolean = false) {
    // The initial scales with the circle: 40.dp gives (40 × 0.42).sp = 16.8.sp. take(1) on an
    // empty name yields empty text.
    Box(Modifier.size(size).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        if (initial) Text(name.take(1), style = displayStyle((size.value * 0.42f).sp, Color.White))
    }
}

/** 段階のハート（気になるは線のハート1つ、ほかは段階の数だけ塗りのハート）。 */
@Composable
fun TierMark(tier: Tier, size: Int) {
    Row {
        // stars == 0 draws one outline heart, and a tier with 3 stars draws three filled hearts.
        // repeat draws nothing for a negative count.
        if (tier.stars == 0) Icon(AkIcons.HeartLine, null, Modifier.size(size.dp), tint = moe)
        else repeat(tier.stars) { Icon(AkIcons.HeartFill, null, Modifier.size(size.dp), tint = moe) }
    }
}

/** 4つの段階と、それぞれの知らせ方。 */
@Composable
fun TierDiagram() {
    CardBox {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tier.entries follow declaration order, giving one row per tier.
            Tier.entries.forEach { t ->
                Row(verticalAlignment = Alignment.Top) {
                    // The fixed 46.dp column keeps labels aligned however many hearts a tier
                    // draws.
                    Box(Modifier.width(46.dp).padding(top = 2.dp)) { TierMark(t, 12) }
                    Column {
                        Text(t.label, color = ak.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(t.note, color = ak.muted, fontSize = 11.5.sp, lineHeight = 16.sp)
                    }
                }
            }
        }
    }
}

/**
 * 写真の枠。url があれば読み込み、なければ（読み込むまでも）seed の色面にアイコン。
 * content は上に重ねる中身。
 */
@Composable
fun Photo(
    url: String?,
    seed: Pair<Color, Color>,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    iconSize: Dp = 40.dp,
    content: @Composable BoxScope.() -> Unit = {},
) {
    // The box has no size of its own beyond the icon, so the caller's modifier must size it.
    // Drawing order is gradient, then icon, then image, then content.
    Box(modifier.background(Brush.linearGradient(listOf(seed.first, seed.second)))) {
        Icon(icon, null, Modifier.align(Alignment.Center).size(iconSize), tint = Color.White)
        if (url != null) {
            // matchParentSize makes the loaded image cover the placeholder icon completely, and
            // Crop fills the frame while trimming any overflow.
            AsyncImage(url, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        }
        // content is composed last, so overlays such as PlayBadge sit above the image.
        content()
    }
}

/** 動画の写真に重ねる再生の印。 */
@Composable
fun BoxScope.PlayBadge(size: Dp = 28.dp) {
    // The BoxScope receiver is what makes align(Alignment.Center) available. The disk is black at
    // 55% alpha.
    Box(
        Modifier.align(Alignment.Center).size(size).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center,
    ) {
        // The play icon is 55% of the disk: the default 28.dp gives about 15.4.dp.
        Icon(AkIcons.Play, null, Modifier.size(size * 0.55f), tint = Color.White)
    }
}

/** 地図の代わりの枠。押すと地図を開く。 */
@Composable
fun MapPlaceholder(onClick: () -> Unit) {
    // clip comes before clickable, so the ripple follows the 16.dp corners of the 120.dp-high
    // frame.
    Box(
        Modifier
            .fillMaxWidth()
            .height(120.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(ak.dennoSoft)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is the frame's only content, so it carries the content description for screen
        // readers.
        Icon(AkIcons.Map, "地図を開く", Modifier.size(36.dp), tint = denno)
    }
}

/** 入口のタイル（グラデにアイコン・題・説明、あればキャラの絵）。compact は3列用。 */
@Composable
fun DoorTile(
    title: String,
    sub: String,
    icon: ImageVector,
    grad: Grad,
    modifier: Modifier = Modifier,
    illust: DrawableResource? = null,
    compact: Boolean = false,
    onClick: () -> Unit,
) {
    // padding comes after clickable, so the whole tile, including its margins, is tappable.
    Box(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(grad.from, grad.to)))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(if (compact) 10.dp else 14.dp),
    ) {
        if (illust != null) {
            // The illustration is composed before the Column, so the text draws on top of it in
            // the bottom-end corner.
            Image(painterResource(illust), null, Modifier.align(Alignment.BottomEnd).size(if (compact) 44.dp else 64.dp))
        }
        Column {
            Icon(icon, null, Modifier.size(if (compact) 22.dp else 28.dp), tint = Color.White)
            Spacer(Modifier.height(if (compact) 6.dp else 10.dp))
            // The title is held to one line. The subtitle below ends in an ellipsis when too long.
            Text(title, style = displayStyle(if (compact) 14.sp else 17.sp, Color.White), maxLines = 1)
            Text(
                sub, color = Color.White.copy(alpha = 0.9f), fontSize = if (compact) 10.5.sp else 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
