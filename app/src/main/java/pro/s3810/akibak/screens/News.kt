/*
 * Builds the news tab, the news detail screen and the update prompt dialog on a Koin-injected
 * NewsRepository, whose state flow both screens collect with lifecycle awareness. The tab
 * refreshes when it enters composition and groups items into fixed headed buckets by priority and
 * JST calendar date. Each item renders as a NewsCard styled by priority and read state, and
 * tapping a card passes its id to the open callback. The detail screen looks that id up in the
 * same state, refreshes when it is absent and marks it read once it is found. The dialog and the
 * detail screen open store links chosen by platformName.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant
import org.koin.compose.koinInject
import pro.s3810.akibak.api.ForceUpdate
import pro.s3810.akibak.api.NewsItem
import pro.s3810.akibak.data.JST
import pro.s3810.akibak.data.NewsPriority
import pro.s3810.akibak.data.NewsRepository
import pro.s3810.akibak.data.blocks
import pro.s3810.akibak.data.kindLabel
import pro.s3810.akibak.data.nowMillis
import pro.s3810.akibak.data.prio
import pro.s3810.akibak.platform.platformName
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.GroupLabel
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.SoftChip
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.gold
import pro.s3810.akibak.ui.live
import pro.s3810.akibak.ui.moe

// お知らせタブ（履歴一覧）・お知らせ詳細・アップデート告知ダイアログ。

/** 更新ボタンが開く既定のストアURL。ForceUpdate が https の storeUrl を返せばそちらが優先。 */
val STORE_URL: String
    get() = if (platformName == "ios") "https://apps.apple.com/app/idYOUR_APP_ID"
            else "https://play.google.com/store/apps/details?id=YOUR_PACKAGE_ID"

// 緊急のお知らせの背景色。暗い背景では暗めの赤にする。
private val Urgent = Color(0xFFC62835)
private val UrgentDark = Color(0xFF8E1B25)

/**
 * luminanceLow weights RGB by 0.299/0.587/0.114 and is true below 0.5. White scores 1.0 and keeps
 * the brighter red, black scores 0 and gets the darker one, and an exact 0.5 grey does not count
 * as low. The urgent card and the detail banner both call this, so they always agree.
 */
@Composable private fun urgentBg(): Color =
    if (MaterialTheme.colorScheme.background.luminanceLow()) UrgentDark else Urgent

// RGB の重み付き和による簡易な明るさ判定（0.5 未満なら暗い）。
private fun Color.luminanceLow(): Boolean =
    red * 0.299f + green * 0.587f + blue * 0.114f < 0.5f

/** カテゴリ kind に応じたアイコン。 */
private fun NewsItem.kindIcon(): ImageVector = when (kind) {
    "update", "force_update" -> AkIcons.refresh
    "maintenance" -> AkIcons.wrench
    else -> AkIcons.info
}

/** 公開日時（無ければ開始日時）を JST の yyyy/MM/dd HH:mm で返す。どちらも無ければ空文字。 */
fun NewsItem.dateText(): String {
    // The publish time wins over the start time. With neither, the result is an empty string, and
    // the card footer then ends with its last separator.
    val ms = publishedMs ?: startsMs ?: return ""
    // The time is converted to JST before formatting, the same zone bucketOf uses, so the shown
    // date matches the heading the item falls under.
    val dt = Instant.fromEpochMilliseconds(ms).toLocalDateTime(JST)
    // d2 left-pads to two digits: 9 becomes "09" and 12 stays "12".
    fun d2(i: Int) = i.toString().padStart(2, '0')
    // Month ordinal is zero-based, so the first month's 0 becomes "01" after the +1.
    return "${dt.year}/${d2(dt.month.ordinal + 1)}/${d2(dt.day)} ${d2(dt.hour)}:${d2(dt.minute)}"
}

// 優先度（緊急／重要）のタグ。通常は何も出さない。
@Composable private fun PriorityTag(priority: NewsPriority, onUrgent: Boolean) {
    // Normal draws nothing, so callers handle the spacing around the tag themselves.
    when (priority) {
        NewsPriority.Urgent -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AkIcons.warn, null, Modifier.size(15.dp), Color.White)
            Spacer(Modifier.width(3.dp))
            Text(priority.label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
        }
        // The Important tag draws ak.surface text on a filled rounded chip. onUrgent only changes
        // the chip fill.
        NewsPriority.Important -> Text(priority.label,
            Modifier.clip(RoundedCornerShape(4.dp))
                .background(if (onUrgent) Color.White else ak.ink)
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = ak.surface, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        NewsPriority.Normal -> {}
    }
}

/** カテゴリ kind に応じたアイコンの淡背景色と前景色。 */
@Composable private fun iconColors(item: NewsItem): Pair<Color, Color> = when (item.kind) {
    "update", "force_update", "maintenance" -> ak.goldSoft to gold
    else -> ak.moeSoft to moe
}

// お知らせ 1 件のカード。優先度（緊急／重要）と未読で見た目を切り替える。
@Composable private fun NewsCard(item: NewsItem, unread: Boolean, onClick: () -> Unit) {
    val prio = item.prio
    val shape = RoundedCornerShape(16.dp)
    // onUrgent drives every white-on-colour override below: foreground text, muted text, icon tile
    // and unread dot.
    val onUrgent = prio == NewsPriority.Urgent
    val fg = if (onUrgent) Color.White else ak.ink
    val muted = if (onUrgent) Color.White.copy(alpha = 0.85f) else ak.muted
    // 緊急＝色地・重要＝surface 地＋太い ink 枠・未読＝淡い地＋色付き枠・既読＝surface 地＋細い枠線。
    // 暗い背景では未読の地と枠の色だけを切り替える。
    val lowLum = MaterialTheme.colorScheme.background.luminanceLow()
    val base = Modifier.fillMaxWidth().clip(shape)
    // Priority is checked before unread. An unread urgent or important card therefore keeps its
    // priority styling and shows unread only through the heavier title and the dot.
    val decorated = when {
        prio == NewsPriority.Urgent -> base.background(urgentBg())
        prio == NewsPriority.Important -> base.background(ak.surface).border(2.5.dp, ak.ink, shape)
        // Only this branch depends on lowLum. A dark background swaps the pale fill for ak.surface
        // and the pink border for half-transparent moe.
        unread -> base
            .background(if (lowLum) ak.surface else Color(0xFFFFFCFD))
            .border(1.5.dp, if (lowLum) moe.copy(alpha = 0.5f) else Color(0xFFF7B7CF), shape)
        else -> base.background(ak.surface).border(1.5.dp, ak.line, shape)
    }
    // clickable comes after background and border but before padding, so the whole card, including
    // its inner padding, is the tap target.
    Row(decorated.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.Top) {
        val (iconBg, iconFg) = iconColors(item)
        // On urgent cards the kind colours from iconColors are replaced by 20% white so the tile
        // stays visible on the red fill.
        Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
            .background(if (onUrgent) Color.White.copy(alpha = 0.2f) else iconBg),
            contentAlignment = Alignment.Center) {
            Icon(item.kindIcon(), null, Modifier.size(19.dp), if (onUrgent) Color.White else iconFg)
        }
        Spacer(Modifier.width(11.dp))
        Column(Modifier.weight(1f)) {
            if (prio != NewsPriority.Normal) {
                // The tag is wrapped only for non-Normal items, so Normal cards get no extra
                // bottom gap above the title.
                Box(Modifier.padding(bottom = 2.dp)) { PriorityTag(prio, onUrgent) }
            }
            // The title is capped at two lines. Unread switches it to the Black weight, which is
            // the unread cue alongside the dot.
            Text(item.title, color = fg, fontSize = 13.5.sp,
                fontWeight = if (unread) FontWeight.Black else FontWeight.Bold,
                lineHeight = 19.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (item.body.isNotBlank())
                // Newlines become spaces so the one-line preview runs on as continuous text
                // instead of stopping at the first line.
                Text(item.body.replace('\n', ' '), color = muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("運営から ・ ${item.kindLabel} ・ ${item.dateText()}", color = muted, fontSize = 11.5.sp,
                maxLines = 1)
        }
        // 緊急の未読ドットは白。
        if (unread) Box(Modifier.padding(start = 8.dp, top = 4.dp).size(9.dp).clip(CircleShape)
            .background(if (onUrgent) Color.White else live))
    }
}

// 履歴の見出しの並び順。緊急・重要は「大事なお知らせ」にまとめ、通常分は日付（JST）で分ける。
// 日付の無いものは「それより前」へ。
private val BUCKETS = listOf("大事なお知らせ", "今日", "今週", "それより前")

/**
 * Returns one of the BUCKETS labels. Any non-Normal priority goes to the top group whatever its
 * date.
 */
private fun bucketOf(n: NewsItem, now: Long): String {
    if (n.prio != NewsPriority.Normal) return "大事なお知らせ"
    val ms = n.publishedMs ?: n.startsMs ?: return "それより前"
    // Both instants are reduced to JST calendar dates before counting, so days is a
    // whole-calendar-day difference. For example, an item posted at 23:59 yesterday and viewed at
    // 00:01 today gives days = 1 and lands in 今週, not 今日.
    val days = Instant.fromEpochMilliseconds(ms).toLocalDateTime(JST).date
        .daysUntil(Instant.fromEpochMilliseconds(now).toLocalDateTime(JST).date)
    return when {
        // Zero or negative also catches items dated after now, such as a future start time, and
        // those count as today.
        days <= 0 -> "今日"
        // One to six days back is this week. Exactly 7 falls through to それより前.
        days < 7 -> "今週"
        else -> "それより前"
    }
}

/** ニュースタブからの再読み込み。refresh は既定の引数で呼ぶ。 */
internal suspend fun newsTabRefresh(repo: NewsRepository) {
    // This is the retry path from the tab's reload button. It passes no argument, whereas the
    // entry effect passes 15_000L.
    repo.refresh()
}

@Composable
fun NewsTab(modifier: Modifier, open: (String) -> Unit, onSettings: () -> Unit, onNotifySettings: () -> Unit) {
    val repo: NewsRepository = koinInject()
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started, then
    // resumes with the latest state.
    val st by repo.state.collectAsStateWithLifecycle()
    // The scope is bound to this composition, so a retry launched from it is cancelled when the
    // tab leaves.
    val scope = rememberCoroutineScope()
    // 一覧を開いただけでは既読にせず、詳細を開いた時に既読化する。
    // タブを開いたら取り直す。
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time NewsTab enters composition, not on every
        // recomposition.
        repo.refresh(15_000L)
    }

    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        AppBar("お知らせ") {
            // The mark-all button appears only while the unread count is above zero.
            if (st.unread > 0) TextButton(onClick = { repo.markAllRead() }) { Text("すべて既読", color = moe, fontWeight = FontWeight.Bold) }
            RoundButton(AkIcons.gear, "設定", onClick = onSettings)
        }

        // Before the first load, a failure shows the message in place of the spinner. The retry
        // button is shown in both cases.
        if (!st.loaded) {
            Column(Modifier.fillMaxWidth().padding(top = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (st.failed) Text(
                    "お知らせを読み込めませんでした。電波のよい場所で、もう一度ためしてね。",
                    color = ak.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
                else CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                OutlinedButton(
                    onClick = { scope.launch { newsTabRefresh(repo) } },
                ) { Text("読み直す") }
            }
        } else if (st.items.isEmpty()) {
            // This is reached only after loading succeeded with no items, so an empty list never
            // shows the spinner.
            EmptyCard("いまお知らせはありません。メンテナンスやアップデートの予定は、ここでお知らせします。")
        } else {
            // now is read once per composition so every item is bucketed against the same instant.
            val now = nowMillis()
            // 優先度と日付でバケットに分け、BUCKETS の順に中身のあるものだけ出す。
            val byBucket = st.items.groupBy { bucketOf(it, now) }
            // Filtering before forEachIndexed makes i count only the shown buckets. Whichever
            // bucket comes first gets the 2.dp gap, even when 大事なお知らせ is absent.
            BUCKETS.filter { byBucket[it] != null }.forEachIndexed { i, bucket ->
                GroupLabel(bucket, top = if (i == 0) 2.dp else 18.dp)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The !! holds because the filter kept only keys present in byBucket. groupBy
                    // keeps each bucket's items in st.items order.
                    byBucket[bucket]!!.forEach { item ->
                        NewsCard(item, unread = item.id !in st.read, onClick = { open(item.id) })
                    }
                }
            }
        }

        // 通知設定画面への入口。
        SettingGroup(Modifier.padding(top = 16.dp)) {
            SRow("通知の設定", "受け取る種類・時間・段階ごとの量", AkIcons.bell, onClick = onNotifySettings)
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
fun NewsDetailScreen(id: String, onBack: () -> Unit) {
    val repo: NewsRepository = koinInject()
    val st by repo.state.collectAsStateWithLifecycle()
    // The handler is taken from the composition so the button callbacks below can open links.
    val uriHandler = LocalUriHandler.current

    // 一覧にまだ無い id で開かれた時（直開き・通知タップなど）は先に取ってくる。
    LaunchedEffect(id) { if (st.items.none { it.id == id }) repo.refresh() }
    // 表示対象が見つかった時点で既読にする。
    val item = st.items.firstOrNull { it.id == id }
    // Keyed on item?.id. While the item is missing the key is null and nothing is marked. When a
    // refresh brings the item in, the key changes and markRead runs once for it.
    LaunchedEffect(item?.id) { item?.let { repo.markRead(it.id) } }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        AppBar("お知らせ", null, onBack)
        if (item == null) {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                // The spinner shows only before the first load. After loading, a missing id gets
                // the message instead.
                if (!st.loaded) CircularProgressIndicator()
                else Text("このお知らせは掲載が終わったか、見つかりませんでした。", color = ak.muted)
            }
            // Column is inline, so this return leaves NewsDetailScreen itself, and the bottom
            // Spacer is not drawn in this state.
            return
        }
        val prio = item.prio
        // Urgent items get the thin border here. Their emphasis comes from the red banner drawn
        // inside.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(ak.surface)
                // 重要は太い ink 枠、それ以外は細い枠線。
                .border(if (prio == NewsPriority.Important) 2.5.dp else 1.5.dp,
                    if (prio == NewsPriority.Important) ak.ink else ak.line, RoundedCornerShape(18.dp))
                .padding(16.dp),
        ) {
            if (prio == NewsPriority.Urgent) {
                // 緊急は色帯に白文字。
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(urgentBg())
                    .padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    PriorityTag(prio, onUrgent = true)
                    Spacer(Modifier.width(8.dp))
                    Text(item.kindLabel, color = Color.White, fontSize = 12.sp)
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SoftChip("運営から", ak.goldSoft, ak.goldInk)
                    Spacer(Modifier.width(6.dp))
                    PriorityTag(prio, onUrgent = false)
                    // The gap is added only when PriorityTag actually drew a tag, so Normal items
                    // don't get a double space before the kind label.
                    if (prio != NewsPriority.Normal) Spacer(Modifier.width(6.dp))
                    Text(item.kindLabel, color = ak.muted, fontSize = 12.sp)
                }
            }
            Text(item.title, Modifier.padding(top = 10.dp),
                style = displayStyle(19.sp, ak.ink).copy(lineHeight = 27.sp))
            Text(item.dateText(), Modifier.padding(top = 2.dp, bottom = 12.dp), color = ak.muted, fontSize = 12.sp)
            Text(item.body, color = ak.ink, fontSize = 14.sp, lineHeight = 23.sp)
            // 外部リンクはスキーム検証付きでブラウザに渡す（javascript:/file: を弾く）。
            val url = item.url?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
            // Only http and https links get a button. Any other value of item.url shows nothing.
            if (url != null) PillButton("くわしく見る（ブラウザで開く）",
                Modifier.fillMaxWidth().padding(top = 16.dp), filled = true, onClick = { uriHandler.openUri(url) })
            // Both update kinds get a store button, and it always opens STORE_URL, not a
            // server-supplied link.
            if (item.kind == "update" || item.kind == "force_update") {
                val storeLabel = if (platformName == "ios") "App Store で更新する" else "Google Play で更新する"
                PillButton(storeLabel, Modifier.fillMaxWidth().padding(top = 10.dp),
                    onClick = { uriHandler.openUri(STORE_URL) })
            }
        }
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
}

/**
 * アップデートの告知ダイアログ。blocks() が真なら閉じられず「あとで」も出さない。
 * それ以外は「あとで」・戻る操作・ダイアログ外タップで閉じられる。
 */
@Composable
fun ForceUpdateDialog(f: ForceUpdate, onLater: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // blocking is evaluated once per composition and gates all three dismiss paths below.
    val blocking = f.blocks()
    // サーバー指定のストアURLは https のものだけ使う。
    val storeUrl = f.storeUrl?.takeIf { it.startsWith("https://") } ?: STORE_URL
    // In blocking mode, onDismissRequest, the dismiss button and DialogProperties all refuse to
    // close, so no path in this dialog calls onLater. The update button opens the store without
    // calling onLater in either mode.
    AlertDialog(
        onDismissRequest = { if (!blocking) onLater() },
        confirmButton = {
            Button(onClick = { uriHandler.openUri(storeUrl) }) {
                // The button label follows the same platformName check as STORE_URL, so the
                // wording names the store that STORE_URL points to.
                Text(if (platformName == "ios") "App Store で更新" else "Google Play で更新")
            }
        },
        dismissButton = if (blocking) null else {
            { TextButton(onClick = onLater) { Text("あとで") } }
        },
        title = { Text("アプリを更新してください") },
        text = {
            Text(f.message.ifBlank {
                "新しいバージョンのサンプル.example アプリが出ています。ストアから更新してください。"
            })
        },
        properties = DialogProperties(dismissOnBackPress = !blocking, dismissOnClickOutside = !blocking),
    )
}
