/*
 * Holds composables and helpers shared across screens: a spinner, gates that wait on
 * EventsRepository state, cards for events, deadlines, streams and products, hearts that follow an
 * oshi or open the oshi sheet through LocalOshiSheet, cast chips, and rememberMoe. Stores and
 * clients come from Koin; cards read Prefs for colors and marks and send taps to AppStore, such as
 * toggling a deadline or adding a stream. rememberMoe shows a value cached in MoeRepository at
 * once, then reloads under the same key, keyed also by dataScope so demo and endpoints keep
 * separate caches.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ktor.client.HttpClient
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.Product
import pro.s3810.akibak.api.Stream
import pro.s3810.akibak.api.hm
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.Load
import pro.s3810.akibak.data.Mark
import pro.s3810.akibak.data.MoeRepository
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.data.date
import pro.s3810.akibak.data.dates
import pro.s3810.akibak.data.daysLeft
import pro.s3810.akibak.data.inMy
import pro.s3810.akibak.data.md
import pro.s3810.akibak.data.oshiOf
import pro.s3810.akibak.data.place
import pro.s3810.akibak.data.streamOshi
import pro.s3810.akibak.data.switchEndpoint
import pro.s3810.akibak.data.week
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.demo.DemoData
import pro.s3810.akibak.demo.dataScope
import pro.s3810.akibak.platform.DeviceCalendar
import pro.s3810.akibak.resources.Res
import pro.s3810.akibak.resources.rinka_thinking
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.CardBox
import pro.s3810.akibak.ui.Grad
import pro.s3810.akibak.ui.Photo
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.PlayBadge
import pro.s3810.akibak.ui.Tag
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.denno
import pro.s3810.akibak.ui.gradOf
import pro.s3810.akibak.ui.live
import pro.s3810.akibak.ui.moe
import pro.s3810.akibak.ui.other
import pro.s3810.akibak.ui.warn
import pro.s3810.akibak.ui.ytThumb

// 画面どうしで使う部品（読み込み・カード・推しのハート・萌え API の読み込み）。

/**
 * 推しシートを開く。App が NavHost の上に OshiSheet を出し、どの画面からも
 * `LocalOshiSheet.current(oshi)` で開ける。
 */
val LocalOshiSheet: ProvidableCompositionLocal<(Oshi) -> Unit> = staticCompositionLocalOf { {} }

/** 読み込み中の小さなくるくる。 */
@Composable
fun Loading() {
    // Fills the width with 24dp padding so the spinner sits centered in lists as well as full
    // screens.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = moe, strokeWidth = 3.dp)
    }
}

/**
 * Suspends until the repository refresh finishes; its exceptions reach the caller.
 */
private suspend fun refreshEvents(repo: EventsRepository) {
    // refresh moves a non-Ready state to Loading before loading, so from Failed the screen shows
    // the spinner until the new result arrives.
    repo.refresh()
}

/**
 * Called from the failure screen's button so a broken dev endpoint can be left without visiting
 * settings.
 */
private suspend fun switchToProd(
    store: AppStore,
    client: AkibaClient,
    http: HttpClient,
    repo: EventsRepository,
) {
    // Always targets Endpoint.Prod; the store, both clients and the repository go to
    // switchEndpoint in one call.
    switchEndpoint(
        store, client, http, repo,
        Endpoint.Prod,
    )
}

/**
 * イベント一覧を読んでから content を出す。読み込み中はくるくる、失敗は理由と「もう一度」。
 * dev0 につないでいるときは本番に戻すボタンも出す。
 */
@Composable
fun WithEvents(modifier: Modifier, content: @Composable (List<Event>) -> Unit) {
    val repo: EventsRepository = koinInject()
    val store: AppStore = koinInject()
    val client: AkibaClient = koinInject()
    val http: HttpClient = koinInject()
    // Recomposes on each repository state change: Loading, Failed or Ready.
    val state by repo.state.collectAsStateWithLifecycle()
    val prefs by store.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    Box(modifier.fillMaxSize()) {
        // content is drawn only for Ready; Loading and Failed replace it entirely.
        when (val s = state) {
            Load.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Loading() }
            is Load.Failed -> Column(
                Modifier.fillMaxSize().statusBarsPadding().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // message is the friendly text from failureMessage; detail is the raw exception
                // message and may be null.
                RinkaSays(Res.drawable.rinka_thinking, s.message)
                // The raw detail is capped at three lines so a long exception message cannot push
                // the buttons off screen.
                s.detail?.let { Text(it, color = ak.muted, fontSize = 11.sp, textAlign = TextAlign.Center, maxLines = 3) }
                // Retry runs in the composable's scope; refresh turns Failed into Loading first,
                // so the spinner replaces this panel while it runs.
                Button(onClick = { scope.launch { refreshEvents(repo) } }) { Text("もう一度") }
                // The switch-back button appears only when the stored endpoint key equals Dev0's.
                if (prefs.endpoint == Endpoint.Dev0.key) {
                    OutlinedButton(onClick = { scope.launch { switchToProd(store, client, http, repo) } }) {
                        Text("接続先を本番に戻す")
                    }
                }
            }
            is Load.Ready -> content(s.events)
        }
    }
}

/** 読めたときだけ content を出す（読み込み中・失敗は何も出さない）。 */
@Composable
fun EventsOrNull(content: @Composable (List<Event>) -> Unit) {
    val repo: EventsRepository = koinInject()
    // Loading and Failed draw nothing here, so callers get no spinner and no error text.
    val state by repo.state.collectAsStateWithLifecycle()
    (state as? Load.Ready)?.let { content(it.events) }
}

/** イベントに一致する推しの色。推し以外は null。 */
fun colorOf(p: Prefs, e: Event): Color? = p.oshiOf(e)?.let { Color(it.color) }

/** イベントに一致する推しの名前。colorOf と同じ推しを見るので、名前があれば色もある。 */
fun oshiName(p: Prefs, e: Event): String? = p.oshiOf(e)?.name

/** イベントの色面。推しの色があればそれ、無ければ種類の色。 */
fun eventGrad(e: Event, tint: Color?): Pair<Color, Color> = tint?.let { gradOf(it) } ?: when (e.kind) {
    "vtuber" -> Grad.Vtuber; "cosplay" -> Grad.Cos; "tcg" -> Grad.Tcg; else -> Grad.Akiba
}.let { it.from to it.to }

/** イベントの種類のアイコン。 */
fun eventIcon(e: Event): ImageVector = doorIcon(if (e.kind == "cosplay") "cos" else e.kind)

/** 一覧のイベント1件：開始日・名前・日程と場所・種類、付けた印。押すと詳細へ。 */
@Composable
fun EventCard(event: Event, prefs: Prefs, onClick: () -> Unit) {
    // Null when no oshi matches the event; the color bar then falls back to the neutral color.
    val tint = colorOf(prefs, event)
    // Marks are stored per event id; a missing entry shows no tag.
    val mark = prefs.marks[event.id]
    // Only the yyyy-MM-dd part of start is parsed, so the day column ignores the time of day.
    val d = event.start.date()
    CardBox(onClick = onClick) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.width(44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(d.md(), color = ak.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(d.week(), color = ak.muted, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // 推しの色の帯。推し以外は灰色。
            Box(Modifier.size(width = 4.dp, height = 40.dp).clip(RoundedCornerShape(2.dp)).background(tint ?: other))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(event.name, color = ak.ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 19.sp)
                // dates() prints one day for single-day events and a range otherwise; place falls
                // back to the area when there is no venue.
                Text("${event.dates()} ・ ${event.place()} ・ ${event.typeLabel}", color = ak.muted, fontSize = 11.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (mark != null) {
                Spacer(Modifier.width(6.dp))
                // Go shows "行く" and any other mark shows "気になる"; the tag uses the oshi color, or
                // moe when there is none.
                Tag(if (mark == Mark.Go) "行く" else "気になる", tint ?: moe)
            }
        }
    }
}

/**
 * 締切1件：残り日数、締切の名前、イベント名。「応募した」で済みを切り替える
 * （キーは "イベントID|名前|日付"）。押すとイベントへ。
 */
@Composable
fun DeadlineCard(event: Event, label: String, date: String, prefs: Prefs, onClick: () -> Unit) {
    val store: AppStore = koinInject()
    // The done flag is stored under this joined string, so two deadlines with the same event id,
    // label and date share one flag; e.g. id 12, label A, date D gives "12|A|D".
    val key = "${event.id}|$label|$date"
    val done = key in prefs.deadlineDone
    // Zero for today and negative once passed, so the left <= 0 branch also covers dates already
    // over.
    val left = daysLeft(date)
    val tint = colorOf(prefs, event)
    CardBox(onClick = onClick) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.width(52.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // 今日までのものは「今日」、それ以外は残り日数。3日以内は警告色。
                Text(if (left <= 0) "今日" else "あと${left}日", color = if (left <= 3 && !done) warn else ak.ink,
                    fontSize = 12.5.sp, fontWeight = FontWeight.Black)
                // md() prints month/day without zero padding, followed by "まで".
                Text(date.date().md() + "まで", color = ak.muted, fontSize = 10.5.sp)
            }
            Box(Modifier.size(width = 4.dp, height = 40.dp).clip(RoundedCornerShape(2.dp)).background(tint ?: other))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // A done deadline is muted and struck through, and the warning color is suppressed
                // as well.
                Text(label, color = if (done) ak.muted else ak.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    textDecoration = if (done) TextDecoration.LineThrough else null)
                Text(event.name, color = ak.muted, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(6.dp))
            // Each tap flips whether the key is in deadlineDone; the label shows the current
            // state.
            PillButton(if (done) "応募した" else "未応募", filled = done, icon = if (done) AkIcons.Check else null,
                small = true) { store.toggleDeadlineDone(key) }
        }
    }
}

/** 配信の開始表示：LIVE 中は「LIVE」、それ以外は開始時刻（long なら日付も）。 */
private fun startLabel(s: Stream, long: Boolean): String =
    if (s.live) "LIVE" else s.startJst?.let { t -> if (long) "${t.date.md()}(${t.date.week()}) ${t.hm()}" else t.hm() } ?: ""

/** レールに並べる配信のカード。押すと YouTube で開く。 */
@Composable
fun StreamCard(stream: Stream, prefs: Prefs, modifier: Modifier = Modifier.width(200.dp)) {
    val uri = LocalUriHandler.current
    // Without an oshi the card uses denno, while StreamRow falls back to the neutral color
    // instead.
    val color = prefs.streamOshi(stream)?.let { Color(it.color) } ?: denno
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(ak.surface)
            .border(1.5.dp, ak.line, RoundedCornerShape(14.dp)).clickable { uri.openUri(stream.url) },
    ) {
        // The thumbnail is looked up from the stream id; the play badge is drawn on top of it.
        Photo(ytThumb(stream.id), gradOf(color), AkIcons.Vtuber, Modifier.fillMaxWidth().aspectRatio(16f / 9f), 28.dp) {
            PlayBadge(28.dp)
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            // long is true here, so the line shows the date with the weekday and time, or "LIVE"
            // while live.
            Text(startLabel(stream, true), color = if (stream.live) live else ak.muted, fontSize = 11.sp,
                fontWeight = FontWeight.Bold, maxLines = 1)
            Text(stream.talentName, color = color, fontSize = 11.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(stream.title, color = ak.ink, fontSize = 12.sp, lineHeight = 16.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * 一覧の配信1行：開始、（showTalent なら）タレント名、タイトル。押すと YouTube で開く。
 * showAddToMy では推していない配信に「マイに追加」を出す（カレンダーのマイに入る）。long は日付も出す。
 */
@Composable
fun StreamRow(stream: Stream, prefs: Prefs, showTalent: Boolean = true, showAddToMy: Boolean = false, long: Boolean = false) {
    val store: AppStore = koinInject()
    val uri = LocalUriHandler.current
    val oshi = prefs.streamOshi(stream)
    // A stream with no oshi uses the neutral color bar.
    val color = oshi?.let { Color(it.color) } ?: other
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(14.dp)).background(ak.surface)
            .border(1.5.dp, ak.line, RoundedCornerShape(14.dp)).clickable { uri.openUri(stream.url) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(width = 4.dp, height = 32.dp).clip(RoundedCornerShape(2.dp)).background(color))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The talent name is added only when requested and not blank, so there is never a
            // dangling separator.
            Text(
                (if (showTalent && stream.talentName.isNotBlank()) "${startLabel(stream, long)} ・ ${stream.talentName}"
                else startLabel(stream, long)),
                color = if (stream.live) live else ak.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            )
            // Canceled streams stay listed but are struck through.
            Text(stream.title, color = ak.ink, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                textDecoration = if (stream.canceled) TextDecoration.LineThrough else null)
        }
        // 推しの配信ははじめからマイに入るので、切り替えは推していない配信だけ。
        if (showAddToMy && oshi == null) {
            Spacer(Modifier.width(6.dp))
            // oshi is null here, so inMy reduces to whether the stream id is in myStreams.
            val mine = prefs.inMy(stream)
            PillButton("マイに追加", filled = mine, icon = if (mine) AkIcons.Check else AkIcons.Plus, small = true) {
                // Passing !mine turns the same button into both add and remove.
                store.setMyStream(stream, !mine)
            }
        }
    }
}

/** フィギュア・グッズ1件：画像、名前、価格、発売、予約。押すと萌え.com の商品のページ。 */
@Composable
fun ProductCard(product: Product, modifier: Modifier = Modifier) {
    val uri = LocalUriHandler.current
    Column(
        modifier.clip(RoundedCornerShape(14.dp)).background(ak.surface)
            .border(1.5.dp, ak.line, RoundedCornerShape(14.dp)).clickable { uri.openUri(product.moeUrl) },
    ) {
        // Only the first image is used; with none, null is passed on.
        Photo(product.images.firstOrNull(), Grad.Figure.from to Grad.Figure.to, AkIcons.Figure,
            Modifier.fillMaxWidth().aspectRatio(1f), 32.dp)
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(product.name, color = ak.ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // "%,d" groups thousands with the default locale's separator, e.g. 12800 prints as
            // 12,800円 in a comma-grouping locale.
            product.price?.let { Text("%,d円".format(it), color = moe, fontSize = 13.sp, fontWeight = FontWeight.Black) }
            // A blank release label counts as missing.
            val release = product.release?.label?.takeIf { it.isNotBlank() }
            if (release != null || product.preorder) {
                // Present parts are joined with " ・ ", e.g. label X with preorder gives "X 発売 ・
                // 予約受付中"; the row is skipped when both are absent.
                Text(listOfNotNull(release?.let { "$it 発売" }, if (product.preorder) "予約受付中" else null).joinToString(" ・ "),
                    color = ak.muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** 星守りんかの顔と吹き出し。strong は強調して、after はその後ろに続ける。 */
@Composable
fun RinkaSays(face: DrawableResource, text: String, strong: String? = null, after: String? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The face image is cropped into a 56dp circle with a soft background.
        Image(painterResource(face), "星守りんか",
            Modifier.size(56.dp).clip(CircleShape).background(ak.moeSoft), contentScale = ContentScale.Crop)
        Spacer(Modifier.width(10.dp))
        Text(
            buildAnnotatedString {
                append(text)
                // strong is appended in the accent color and heavy weight, then after follows in
                // plain style, so the three parts read as one sentence.
                strong?.let { withStyle(SpanStyle(color = moe, fontWeight = FontWeight.Black)) { append(it) } }
                after?.let { append(it) }
            },
            Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(ak.surface)
                .border(1.5.dp, ak.line, RoundedCornerShape(16.dp)).padding(horizontal = 12.dp, vertical = 10.dp),
            color = ak.ink, fontSize = 13.5.sp, lineHeight = 20.sp,
        )
    }
}

/**
 * ハートを押したとき：推し中ならシートを開く。まだなら「気になる」で推しに入れ、
 * on ならそのままシートを開いて段階と色を選べるようにする。
 */
private fun tapHeart(store: AppStore, openSheet: (Oshi) -> Unit, o: Oshi, on: Boolean) {
    // Reads store.current at tap time rather than the composed prefs, so the decision uses the
    // latest saved oshi list.
    val mine = store.current.oshi.firstOrNull { it.key == o.key }
    // The sheet opens after a new follow only when heart returns true and on is set; it receives a
    // copy with tier Kininaru.
    if (mine != null) openSheet(mine)
    else if (store.heart(o) && on) openSheet(o.copy(tier = Tier.Kininaru))
}

/** 推し中のハートの形と色。気になるは線、それ以外は塗り。 */
@Composable
private fun HeartIcon(mine: Oshi?, desc: String) {
    // Outline for not followed or Kininaru, filled for other tiers; color is muted when not
    // followed, otherwise the oshi's color.
    Icon(if (mine == null || mine.tier == Tier.Kininaru) AkIcons.HeartLine else AkIcons.HeartFill, desc,
        Modifier.size(22.dp), if (mine == null) ak.muted else Color(mine.color))
}

/** 推しのハート。推していなければ押すと推しに入れ、推し中なら推しシートを開く。 */
@Composable
fun OshiHeart(oshi: Oshi, on: Boolean = false) {
    val store: AppStore = koinInject()
    val prefs by store.state.collectAsStateWithLifecycle()
    val openSheet = LocalOshiSheet.current
    // Recomputed on every prefs change, so the icon switches as soon as the oshi is added or
    // removed.
    val mine = prefs.oshi.firstOrNull { it.key == oshi.key }
    IconButton(onClick = { tapHeart(store, openSheet, oshi, on) }) {
        HeartIcon(mine, if (mine == null) "${oshi.name}を推す" else "${oshi.name}の推しの設定")
    }
}

/** 候補がいくつかあるときのハート。押すと候補を出し、選んだものを OshiHeart と同じように扱う。 */
@Composable
fun OshiPickHeart(choices: List<Oshi>, on: Boolean) {
    // A single choice behaves exactly like OshiHeart; an empty list falls through to an empty
    // menu.
    if (choices.size == 1) return OshiHeart(choices[0], on)
    val store: AppStore = koinInject()
    val prefs by store.state.collectAsStateWithLifecycle()
    val openSheet = LocalOshiSheet.current
    var open by remember { mutableStateOf(false) }
    // The first choice already followed decides the heart's look; null when none is.
    val mine = choices.firstNotNullOfOrNull { c -> prefs.oshi.firstOrNull { it.key == c.key } }
    Box {
        IconButton(onClick = { open = true }) { HeartIcon(mine, "推しを選ぶ") }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            choices.forEach { c ->
                DropdownMenuItem(
                    text = { Text(c.name) },
                    leadingIcon = { Box(Modifier.size(10.dp).clip(CircleShape).background(Color(c.color))) },
                    onClick = { open = false; tapHeart(store, openSheet, c, on) },
                )
            }
        }
    }
}

/** 出演者のチップ。押すとその順番を返す。 */
@Composable
fun CastChips(items: List<Pair<String, Color>>, onClick: (Int) -> Unit) {
    // FlowRow wraps chips onto new lines instead of clipping long casts.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        items.forEachIndexed { i, (name, color) ->
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f))
                    .border(1.5.dp, color, RoundedCornerShape(50)).clickable(onClickLabel = name) { onClick(i) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(color))
                Spacer(Modifier.width(6.dp))
                Text(name, color = ak.ink, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The value is held even while done is false, so callers check done.
 */
data class MoeLoad<T>(val value: T, val done: Boolean)

/**
 * Runs load in the caller's coroutine; its result and exceptions pass straight through.
 */
private suspend fun <T> loadMoe(
    load: suspend (AkibaClient, HttpClient) -> T,
    client: AkibaClient,
    http: HttpClient,
): T = load(client, http)

/**
 * 萌え API の一回読み。MoeRepository に key ごとにキャッシュし、覗けた値をすぐ出してから読み直す。
 * value は読めるまで（失敗でも）null、done は読み終えたら true。
 */
@Composable
fun <T> rememberMoe(key: String, load: suspend (AkibaClient, HttpClient) -> T?): MoeLoad<T?> {
    val repo: MoeRepository = koinInject()
    val client: AkibaClient = koinInject()
    val http: HttpClient = koinInject()
    // デモと本番、接続先ごとにキャッシュが分かれるので、それも読み直しの鍵にする。
    val scope = dataScope()
    /**
     * Starts from whatever peek finds for the key (null when nothing is cached) with done false;
     * remember keyed on key and scope resets this when either changes.
     */
    var state by remember(key, scope) { mutableStateOf(MoeLoad(repo.peek<T>(key), false)) }
    /**
     * The effect restarts on a new key or scope, cancelling the load still running for the old
     * one.
     */
    LaunchedEffect(key, scope) {
        // Runs the load through repo.get under the same key and marks done true with the returned
        // value.
        state = MoeLoad(repo.get(key) { loadMoe(load, client, http) }, true)
    }
    return state
}

/** 端末のカレンダー。デモ中はデモのカレンダー。 */
@Composable
fun rememberDeviceCalendar(): DeviceCalendar {
    val device: DeviceCalendar = koinInject()
    // Demo.on is checked on each composition, so switching demo mode swaps the calendar without
    // restarting.
    return if (Demo.on) DemoData.calendar else device
}
