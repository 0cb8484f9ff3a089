/*
 * Shows the full detail page for one event, looked up by id from the list that WithEvents
 * provides, with shared app state read from the injected AppStore. The page is one vertical
 * scroll: a tinted header with back and share buttons, then tags, the title, a date and venue
 * summary with a countdown, mark buttons, phone calendar clashes, open deadlines, cast, official
 * links, the map, SNS sharing and a closing note. Marks are written back through store.setMark,
 * and the new state flows back in through the collected state. Outside links and share intents are
 * all opened through the platform UriHandler.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Mark
import pro.s3810.akibak.data.OSHI_CHOICES
import pro.s3810.akibak.data.byDay
import pro.s3810.akibak.data.date
import pro.s3810.akibak.data.dates
import pro.s3810.akibak.data.daysLeft
import pro.s3810.akibak.data.md
import pro.s3810.akibak.data.monthRange
import pro.s3810.akibak.data.oshiChoicesOf
import pro.s3810.akibak.data.talentKey
import pro.s3810.akibak.data.week
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.Photo
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.LineChip
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.OutMark
import pro.s3810.akibak.ui.MapPlaceholder
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.denno
import pro.s3810.akibak.ui.gold
import pro.s3810.akibak.ui.moe
import pro.s3810.akibak.ui.warn
import pro.s3810.akibak.ui.Tag

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun EventDetailScreen(id: String, onBack: () -> Unit, openTalent: (String, String) -> Unit = { _, _ -> }) {
    val store: AppStore = koinInject()
    // collectAsStateWithLifecycle only collects while the screen is at least started, so marks,
    // oshi and calendar settings recompose this screen as they change.
    val state by store.state.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current
    WithEvents(Modifier) { list ->
        val event = list.find { it.id == id }
        // An unknown id gets a bare page with only a back button and a message, and the lambda
        // returns early so nothing below touches a null event.
        if (event == null) {
            Column(Modifier.fillMaxSize().statusBarsPadding().padding(16.dp)) {
                RoundButton(AkIcons.back, "戻る", onClick = onBack)
                Text("このイベントは見つかりませんでした。", modifier = Modifier.padding(top = 24.dp))
            }
            return@WithEvents
        }
        // The mark is null when the user has not marked this event; it drives which pill button is
        // shown as selected.
        val mark = state.marks[event.id]
        val tint = colorOf(state, event)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // 雰囲気グラデ写真 (公式画像は置かない。色面+アイコン)
            Photo(null, eventGrad(event, tint), eventIcon(event),
                  Modifier.fillMaxWidth().aspectRatio(16f / 9f), 64.dp) {
                Row(
                    Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Box(Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.92f))) {
                        RoundButton(AkIcons.back, "戻る", true, onClick = onBack)
                    }
                    // X の投稿画面を開く
                    val postText = (event.start.date().md()) + " " + event.name +
                        (event.venue?.let { " ＠$it" } ?: "") + "\n" +
                        (event.hashtags + listOf(if (event.moePage) "萌えcom" else "アキバ系net")).joinToString(" ") { "#$it" }
                    // The akiba page is preferred as the shared link, and the moe page is used
                    // only when it is null.
                    val postUrl = event.pages.akiba ?: event.pages.moe
                    Box(Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.92f))) {
                        RoundButton(AkIcons.share, "X に投稿する", true,
                            onClick = {
                                uriHandler.openUri("https://x.com/intent/post?text=" + enc(postText) + "&url=" + enc(postUrl))
                            },
                        )
                    }
                }
            }
            Column(Modifier.padding(horizontal = 16.dp)) {
                // タグ (推し名・秋葉原・種別)
                FlowRow(Modifier.padding(top = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The oshi tag appears only when oshiName returns a name. The tint is then
                    // forced non-null with !!, which throws if colorOf returns null for an event
                    // that oshiName does name.
                    oshiName(state, event)?.let { Tag(it, tint!!) }
                    if (event.akiba) Tag("秋葉原", moe)
                    LineChip(event.typeLabel)
                }
                Text(
                    event.name, style = displayStyle(21.sp, ak.ink).copy(lineHeight = 28.sp),
                    modifier = Modifier.padding(top = 10.dp, bottom = 8.dp),
                )
                // 要点行 : 日時 (大きい日付) と場所。
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ak.surface)
                        .border(1.5.dp, ak.line, RoundedCornerShape(16.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val d = event.start.date()
                    Column(Modifier.padding(end = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // Month ordinal is zero-based, so January (ordinal 0) is shown as 1月.
                        Text("${d.month.ordinal + 1}月", fontSize = 11.sp, color = ak.muted,
                             fontWeight = FontWeight.Bold)
                        Text("${d.day}", style = displayStyle(28.sp, ak.ink).copy(lineHeight = 30.sp))
                        Text(d.week(), fontSize = 12.sp, color = ak.muted, fontWeight = FontWeight.Bold)
                    }
                    Box(Modifier.width(1.5.dp).height(52.dp).background(ak.line))
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        // dates() gives the full period text for the event, while the large block
                        // on the left only shows the start day.
                        Text(event.dates(), fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                             color = ak.ink)
                        // With a venue the line reads "venue（area）"; without one, only the area is
                        // shown.
                        Text(event.venue?.let { "$it（${event.area}）" } ?: event.area, fontSize = 12.sp, color = ak.muted)
                    }
                    // 日付カウントダウン
                    val daysToStart = daysLeft(event.start)
                    Column(
                        Modifier.clip(RoundedCornerShape(12.dp)).background(ak.moeSoft)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The order matters: an ended event shows 終了 whatever daysLeft says. Any
                        // positive count shows "あと N 日", and zero or a negative count on an event
                        // that has not ended shows 開催中.
                        if (event.over) {
                            Text("終了", fontSize = 12.sp, color = moe, fontWeight = FontWeight.Bold)
                        } else if (daysToStart > 0) {
                            Text("あと", fontSize = 10.sp, color = moe, fontWeight = FontWeight.Bold)
                            // The annotated string only enlarges the number, so a start three days
                            // away renders as a large 3 between the small あと and 日.
                            Text(buildAnnotatedString {
                                withStyle(SpanStyle(fontSize = 20.sp)) { append("$daysToStart") }
                            }, style = displayStyle(20.sp, moe))
                            Text("日", fontSize = 10.sp, color = moe,
                                 fontWeight = FontWeight.Bold)
                        } else {
                            Text("開催中", fontSize = 12.sp, color = moe,
                                 fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // 行く / 気になる + 推しにする (候補があれば)
                Row(
                    Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each pill toggles its own mark. Tapping the active one clears the mark to
                    // null, and tapping the other replaces it, because the store holds a single
                    // mark per event id.
                    PillButton("行く", Modifier.weight(1f), mark == Mark.Go,
                               icon = AkIcons.check, onClick = {
                                   store.setMark(event.id, if (mark == Mark.Go) null else Mark.Go)
                               })
                    PillButton("気になる", Modifier.weight(1f), mark == Mark.Kini,
                               icon = AkIcons.heartLine, onClick = {
                                   store.setMark(event.id, if (mark == Mark.Kini) null else Mark.Kini)
                               })
                }
                // The "推しにする" row is only added when the event has at least one oshi choice, and
                // those choices go straight to OshiPickHeart.
                oshiChoicesOf(event).takeIf { it.isNotEmpty() }?.let { choices ->
                    Row(Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("推しにする", fontSize = 12.sp, color = ak.muted,
                             modifier = Modifier.weight(1f))
                        OshiPickHeart(choices, true)
                    }
                }
                // 端末カレンダーの予定 (イベント期間中のものだけ)
                val calendar = rememberDeviceCalendar()
                // This is recomputed when the event id, the import setting or the chosen
                // calendars change.
                val phonePlans = remember(event.id, state.calendarImport, state.calendarIds) {
                    // Device events are read only when import is on and calendar access is
                    // currently granted. Access is checked only when one of the remember keys
                    // changes, not on every recomposition.
                    if (state.calendarImport && calendar.hasAccess()) {
                        // The query window is the month of the event's start date. Results are
                        // grouped by day, kept only for days from start to end inclusive, and then
                        // flattened back into one list.
                        val (ms, me) = monthRange(event.start.date())
                        calendar.events(ms, me, state.calendarIds).byDay()
                            .filterKeys { it >= event.start.date() && it <= event.end.date() }
                            .values.flatten()
                    } else {
                        // With import off or no access, the list is empty and the whole clash box
                        // below is skipped.
                        emptyList()
                    }
                }
                if (phonePlans.isNotEmpty()) {
                    Column(Modifier.fillMaxWidth().padding(top = 10.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(ak.goldSoft).padding(12.dp)) {
                        Text("この日は予定があります", fontSize = 13.sp, color = gold,
                             fontWeight = FontWeight.Bold)
                        // At most three clashing plans are listed. Each line is the md date, the
                        // time followed by a space when one exists, then the title.
                        phonePlans.take(3).forEach {
                            Text("${it.date.md()} ${it.time?.let { t -> "$t " } ?: ""}${it.title}", fontSize = 12.sp, color = ak.ink)
                        }
                    }
                }

                // デッドライン (過ぎたものは非表示)
                val dls = event.deadlines.filter { daysLeft(it.date) >= 0 }
                SecHead("締切", "申し込み・購入の締切", warn)
                // The empty card is shown in place of cards, but the Column below is still laid
                // out, with no children.
                if (dls.isEmpty()) EmptyCard("受付中の締切の情報はありません。")
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    dls.forEach { dl ->
                        DeadlineCard(event, dl.label, dl.date, state) {}
                    }
                }

                // 出演者
                if (event.talents.isNotEmpty()) {
                    SecHead("CAST", "出演")
                    // Slug解決済みなら CastChips (タップで詳細へ) 、なければ名前を並べて表示
                    if (event.cast.isNotEmpty()) {
                        CastChips(
                            event.cast.map { c ->
                                val hit = state.oshi.find { it.key == talentKey(c.agency, c.slug) }
                                    ?: OSHI_CHOICES.find { it.key == "agency:${c.agency}" }
                                // 推しにも事務所にも当たらないときは既定色
                                c.name to Color(hit?.color ?: 0xFFEE5C97)
                            },
                        ) { i ->
                            val t = event.cast[i]
                            openTalent(t.agency, t.slug)
                        }
                        // slug未解決の出演者だけ平表示で補う
                        val noslug = event.talents.filter { t -> event.cast.none { it.name == t } }
                        if (noslug.isNotEmpty()) Text(
                            noslug.joinToString("・"), fontSize = 13.sp, color = ak.ink,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    } else Text(
                        event.talents.joinToString("・"), fontSize = 14.sp, color = ak.ink,
                    )
                }

                SecHead("INFO", "公式の告知", denno)
                SettingGroup {
                    SRow("公式の告知を見る",
                         event.url.removePrefix("https://").removePrefix("http://").substringBefore('/'),
                         AkIcons.out,
                         trailing = { OutMark() },
                         onClick = { uriHandler.openUri(event.url) })
                    // Both optional links are copied into locals so that the null checks
                    // smart-cast to non-null inside the onClick lambdas.
                    val moeLink = event.moeUrl
                    // A divider is drawn only before a row that is actually present, so no stray
                    // line appears when a link is missing.
                    if (moeLink != null) { RowLine()
                        SRow("萌え.com で見る（グッズ）", null, AkIcons.figure,
                             trailing = { OutMark() },
                             onClick = { uriHandler.openUri(moeLink) })
                    }
                    val aki = event.akibaUrl
                    if (aki != null) { RowLine()
                        SRow("アキバ系.net で見る（会場・行き方）", null, AkIcons.pin,
                             trailing = { OutMark() },
                             onClick = { uriHandler.openUri(aki) })
                    }
                }

                SecHead("MAP", "会場")
                MapPlaceholder {
                    // The map query uses the venue when there is one and falls back to the area
                    // otherwise.
                    uriHandler.openUri(mapUrl(event.venue ?: event.area))
                }

                SecHead("SNS", "SNS に投稿")
                // This is built the same way as the header's post text and link, so both X buttons
                // share the same content.
                val body = (event.start.date().md()) + " " + event.name +
                           (event.venue?.let { " ＠$it" } ?: "") + "\n" +
                           (event.hashtags + listOf(if (event.moePage) "萌えcom" else "アキバ系net")).joinToString(" ") { "#$it" }
                val shareUrl = event.pages.akiba ?: event.pages.moe
                SettingGroup {
                    SRow("X に投稿する", null, AkIcons.sns,
                         trailing = { OutMark() },
                         onClick = { uriHandler.openUri("https://x.com/intent/post?text=" + enc(body) + "&url=" + enc(shareUrl)) })
                    RowLine()
                    // The LINE share passes only the link and no text.
                    SRow("LINE で送る", null, AkIcons.sns,
                         trailing = { OutMark() },
                         onClick = { uriHandler.openUri("https://social-plugins.line.me/lineit/share?url=" + enc(shareUrl)) })
                    RowLine()
                    // Bluesky's compose link takes the text alone, so the link is appended to the
                    // body after a newline.
                    SRow("Bluesky に投稿する", null, AkIcons.sns,
                         trailing = { OutMark() },
                         onClick = { uriHandler.openUri("https://bsky.app/intent/compose?text=" + enc(body + "\n" + shareUrl)) })
                }

                // event.verified is inserted as-is into the sentence, as the point at which the
                // date and venue were checked.
                Note(
                    "日時・会場は公式の告知をもとに ${event.verified} " +
                    "に確認しました。お出かけの前に公式の告知をご確認ください。" +
                    "画像は公式のものを取り込まず、色面とアイコンで表示しています。",
                    modifier = Modifier.padding(vertical = 8.dp),
                )
                // The spacer adds the navigation bar inset plus 24dp, so the last note can scroll
                // clear of the system bar.
                Spacer(Modifier.navigationBarsPadding().height(24.dp))
            }
        }
    }
}
