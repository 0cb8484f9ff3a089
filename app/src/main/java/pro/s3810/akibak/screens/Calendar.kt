/*
 * Renders the calendar tab: a Sunday-first month grid with marks on each day, and below it the
 * list of items on the selected day. CalendarScreen filters the events from WithEvents by the
 * chosen tab. It loads stream schedules for the shown month through ScheduleRepository, and reads
 * device calendar plans when import is on and access is granted. All three sources feed both the
 * grid's mark lambda and the day list. marksOn turns events and deadlines into at most four marks
 * a day, and the grid lambda makes room among them for stream marks. Permission results and
 * preference edits go back through AppStore, and calTick forces the device calendar reads to run
 * again.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

import org.koin.compose.koinInject

import pro.s3810.akibak.api.Event
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Mark
import pro.s3810.akibak.data.MyPlan
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.ScheduleRepository
import pro.s3810.akibak.data.byDay
import pro.s3810.akibak.data.date
import pro.s3810.akibak.data.isNear
import pro.s3810.akibak.data.md
import pro.s3810.akibak.data.monthRange
import pro.s3810.akibak.data.myStreamList
import pro.s3810.akibak.data.oshiOf
import pro.s3810.akibak.data.scheduleQuery
import pro.s3810.akibak.data.source
import pro.s3810.akibak.data.streamOshi
import pro.s3810.akibak.data.streamsByDay
import pro.s3810.akibak.data.today
import pro.s3810.akibak.data.week
import pro.s3810.akibak.platform.Permission
import pro.s3810.akibak.platform.rememberPermissionRequester
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.LegendRow
import pro.s3810.akibak.ui.Mark as MarkShape
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.Seg
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.Shape
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.blue
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.other
import pro.s3810.akibak.ui.warn

/** その日の予定・締切のマークを最大4つ返す。 */
private fun marksOn(events: List<Event>, day: LocalDate, prefs: Prefs): List<DayMark> {
    val out = mutableListOf<DayMark>()
    // An event spans a day when the day lies between its start and end dates inclusive, so a
    // one-day event matches only its start date.
    val spanning = events.filter { it.start.date() <= day && day <= it.end.date() }
    // 印のない予定は初日だけ出す。
    for (e in spanning) {
        // A Go mark draws Shape.Go, and any other mark draws Shape.Kini. An unmarked event draws
        // Shape.Kini too, but only on its start day. Example: an unmarked event from the 3rd to
        // the 5th gives a mark on the 3rd only, while a marked one gives a mark on each of the
        // three days.
        val mark = prefs.marks[e.id]
        if (mark == null && e.start.date() != day) continue
        out.add(DayMark(if (mark == Mark.Go) Shape.Go else Shape.Kini, colorOf(prefs, e)))
    }
    // Deadlines are taken from every event passed in, not only from those spanning the day, and
    // are appended after the event marks.
    for (e in events) e.deadlines.forEach { dl ->
        if (dl.date.date() == day) out.add(DayMark(Shape.Deadline, colorOf(prefs, e)))
    }
    // Event marks come first, so the cut to four drops deadline marks before event marks.
    return out.take(4)
}

/** 月グリッド。日曜始まり。選択日は背景色、今日は塗りの丸。端末の予定がある日は下にバーを出す。 */
@Composable
private fun MonthGrid(
    month: LocalDate, selected: LocalDate,
    onSelect: (LocalDate) -> Unit, hasMine: (LocalDate) -> Boolean,
    marks: (LocalDate) -> List<DayMark>,
) {
    val ink = ak.ink
    // 1日の前に並べる前月分の日数（日曜始まり）
    val lead = (month.dayOfWeek.ordinal + 1) % 7
    // Expects month to be the 1st of a month, since its weekday sets the offset. kotlinx DayOfWeek
    // ordinals run from Monday=0 to Sunday=6, so adding one mod 7 gives Sunday=0. A month starting
    // on Wednesday (ordinal 2) gets lead 3, and its 42 cells, six full weeks, begin on the Sunday
    // three days before the 1st.
    val days = (0 until 42).map { month.plus(DatePeriod(days = it - lead)) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(ak.surface)
        .border(1.5.dp, ak.line, RoundedCornerShape(18.dp)).padding(start = 4.dp, end = 4.dp, top = 6.dp, bottom = 8.dp)) {
        Row {
            // The header uses the same Sunday and Saturday colours as the day numbers below it.
            listOf("日", "月", "火", "水", "木", "金", "土").forEachIndexed { i, d ->
                Text(d, Modifier.weight(1f).padding(vertical = 2.dp),
                    color = if (i == 0) warn else if (i == 6) blue else ak.muted, fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
        // Because lead is under 7, the first week always holds the 1st, so only trailing weeks can
        // fall wholly after the month. A 28-day February starting on Sunday fills four rows, and
        // the last two of the six are skipped.
        days.chunked(7).forEach { week ->
            // 月の日を含まない後ろの週は出さない。
            if (!week.any { it.month == month.month } && week.first() > month) return@forEach
            Row {
                week.forEachIndexed { dow, d ->
                    val inMonth = d.month == month.month
                    val isToday = d == today()
                    // Days outside the month are greyed, cannot be clicked and never get the
                    // selected background, even when selected falls on them.
                    Box(Modifier.weight(1f).height(58.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (d == selected && inMonth) ak.moeSoft else Color.Transparent)
                        .clickable(enabled = inMonth, onClickLabel = d.md() + "を選ぶ") { onSelect(d) },
                        contentAlignment = Alignment.TopStart) {
                        Column(Modifier.fillMaxWidth().padding(top = 3.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Box(Modifier.size(24.dp).clip(CircleShape)
                                .background(if (isToday) ink else Color.Transparent),
                                contentAlignment = Alignment.Center) {
                                // Colour priority runs from today on its filled circle, to
                                // out-of-month grey, to the Sunday and Saturday colours, and then
                                // to ink.
                                Text(d.day.toString(),
                                    color = if (isToday) ak.surface else if (!inMonth) Color(0xFFCBBCC5)
                                    else if (dow == 0) warn else if (dow == 6) blue else ink,
                                    fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                            }
                            if (inMonth) {
                                // 予定のマークは色付きの図形で並べる。
                                FlowRow(Modifier.width(44.dp).padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterHorizontally), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    // A mark with no colour falls back to other. If each shape is
                                    // 10dp wide, 44dp fits three per line with 2dp gaps (34dp), so
                                    // a fourth mark wraps to a second line.
                                    marks(d).forEach { MarkShape(it.shape, it.color ?: other, 10.dp) }
                                }
                            }
                        }
                        // The bar sits over the bottom edge of the cell when hasMine reports
                        // device calendar plans for the day; out-of-month days never get it.
                        if (inMonth && hasMine(d)) Box(Modifier.align(Alignment.BottomCenter).padding(start = 5.dp, end = 5.dp, bottom = 4.dp).fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(ak.myBar))
                    }
                }
            }
        }
    }
}

/** 月カレンダーと選択日の予定一覧。 */
@Composable
fun CalendarScreen(modifier: Modifier, open: (String) -> Unit) {
    val store = koinInject<AppStore>()
    val prefs by store.state.collectAsStateWithLifecycle()
    val calendar = rememberDeviceCalendar()
    // Tab and month offset survive recreation through rememberSaveable, while selected and calTick
    // use plain remember and reset to today and 0.
    var viewTab by rememberSaveable { mutableIntStateOf(0) }
    var monthShift by rememberSaveable { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf(today()) }
    // calTick is used only as a remember key, so bumping it forces the device calendar reads to
    // run again.
    var calTick by remember { mutableIntStateOf(0) }
    // The callback receives the permission result and stores it as calendarImport. It then bumps
    // calTick so that phoneByDay and the calendar titles are read again with the new access.
    val requestCalPerm = rememberPermissionRequester(Permission.Calendar) {
        store.edit { p -> p.copy(calendarImport = it) }
        calTick++
    }
    WithEvents(modifier) { allEvents ->
        val p = prefs
        // The tabs are マイ, 近く, アキバ and ぜんぶ in that order. マイ keeps events the user has marked or
        // that colorOf gives a colour.
        val events = when (viewTab) {
            0 -> allEvents.filter { p.marks[it.id] != null || colorOf(p, it) != null }
            1 -> allEvents.filter { it.isNear(p) }
            2 -> allEvents.filter { it.akiba }
            else -> allEvents
        }
        val now = today()
        // monthShift counts months from the current one, so a shift of -1 in March gives February
        // 1st. Starting from the 1st keeps the weekday offset in MonthGrid correct.
        val month = LocalDate(now.year, now.month, 1).plus(DatePeriod(months = monthShift))
        val streamRepo = koinInject<ScheduleRepository>()
        // The query is rebuilt only when oshi, the stream keys or the month change. LaunchedEffect
        // restarts, cancelling any load still running, when the query or the source changes.
        val query = remember(p.oshi, p.myStreams.keys, month) { p.scheduleQuery(month) }
        LaunchedEffect(query, p.source) { streamRepo.load(query) }
        val streams by streamRepo.items.collectAsStateWithLifecycle()
        // Only the マイ tab turns streams into a day map. Other tabs get an empty map, so they show
        // no stream marks and no stream rows.
        val scheduleByDay = remember(streams, p.oshi, p.myStreams, viewTab) {
            if (viewTab == 0) p.myStreamList(streams).streamsByDay() else emptyMap()
        }
        val phoneOn = p.calendarImport && calendar.hasAccess()
        // hasAccess is not a key, so after a permission grant only the calTick bump makes this
        // block run again. The read covers the shown month's range from monthRange.
        val phoneByDay = remember(p.calendarImport, month, p.calendarIds, calTick) {
            if (p.calendarImport && calendar.hasAccess()) {
                val (s, e) = monthRange(month)
                calendar.events(s, e, p.calendarIds).byDay()
            } else emptyMap<LocalDate, List<MyPlan>>()
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            AppBar("カレンダー",
                trailing = { PillButton("今日", small = true) { monthShift = 0; selected = today() } })
            Seg(listOf("マイ", "近く", "アキバ", "ぜんぶ"), viewTab) { viewTab = it }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                RoundButton(AkIcons.back, "前の月", true, 34.dp) { monthShift-- }
                // Month ordinals start at zero, hence the +1.
                Text("${month.year}年${month.month.ordinal + 1}月", Modifier.weight(1f), textAlign = TextAlign.Center, style = displayStyle(18.sp, ak.ink))
                RoundButton(AkIcons.chev, "次の月", true, 34.dp) { monthShift++ }
            }
            // A day counts as having device plans when its phoneByDay entry is non-empty.
            MonthGrid(month, selected, { selected = it }, { !phoneByDay[it].isNullOrEmpty() }, { day ->
                // 配信は色ごとに最大2つ、残りを予定のマークで埋める
                val streamMarks = scheduleByDay[day].orEmpty().filter { !it.canceled }
                    .map { p.streamOshi(it)?.color }.distinct().take(2)
                    .map { c -> DayMark(Shape.Stream, c?.let { Color(it) }) }
                // Stream marks go last, and event marks are cut to the remaining slots, keeping
                // the total at four or fewer. Two streams of one oshi colour give a single mark
                // after distinct. Two colours plus three event marks give the first two event
                // marks, then the two streams.
                marksOn(events, day, p).take(4 - streamMarks.size) + streamMarks
            })
            LegendRow(phoneOn, viewTab == 0)
            val monthOshi = remember(events, p.oshi, month) {
                // An event counts when it starts before the 1st of the next month and ends on or
                // after the 1st of this month.
                events.filter { it.start.date() < month.plus(DatePeriod(months = 1)) && it.end.date() >= month }
                    .mapNotNull { p.oshiOf(it) }.distinctBy { it.key }.take(6)
            }
            // The "推し以外" dot is added only when at least one oshi is found among the events of the
            // month.
            if (monthOshi.isNotEmpty()) {
                FlowRow(Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    monthOshi.forEach { ColorDot(Color(it.color), it.name) }
                    ColorDot(other, "推し以外")
                }
            }
            if (viewTab == 0) Text("推しのタレント・事務所の YouTube の配信予定も ▶ で入るよ。押すと YouTube で開くよ。", color = ak.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
            // 端末のカレンダーも読み込んで重ねられる。スマホのカレンダーに入っている予定が出せる。
            SettingGroup(Modifier.padding(top = 12.dp)) {
                // The subtitle shows a hint while import is off, "all calendars" when no IDs are
                // chosen, and otherwise the titles of the chosen calendars joined by ・.
                val sub = if (!phoneOn) "Google カレンダーもスマホに入っていれば読めるよ"
                else if (p.calendarIds.isEmpty()) "すべてのカレンダーを重ねて表示"
                else remember(calTick, p.calendarIds) {
                    // Remembered per calTick and calendarIds, so the device is not queried on
                    // every recomposition.
                    calendar.calendars().filter { it.id in p.calendarIds }.joinToString("・") { it.title }
                }
                // Switching on without access asks for permission and leaves the preference to the
                // callback. Switching off, or on with access, writes the preference at once.
                SRow("スマホの予定を重ねる", sub, AkIcons.`import`,
                    on = phoneOn,
                    onChange = { on ->
                        if (on && !calendar.hasAccess()) requestCalPerm()
                        else store.edit { pr -> pr.copy(calendarImport = on) }
                    })
            }
            SecHead(selected.md(), "${selected.month.ordinal + 1}月${selected.day}日（${selected.week()}）")
            // Unlike marksOn, this list includes every event spanning the selected day, marked or
            // not, on every day of its span.
            val dayEvents = events.filter { it.start.date() <= selected && selected <= it.end.date() }
            // Each deadline is paired with its event, so the card can open that event.
            val dl = events.flatMap { e -> e.deadlines.filter { it.date.date() == selected }.map { e to it } }
            val phones = phoneByDay[selected].orEmpty()
            val streamsOnDay = scheduleByDay[selected].orEmpty()
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The empty card appears only when all four sources are empty for the day.
                if (dayEvents.isEmpty() && dl.isEmpty() && phones.isEmpty() && streamsOnDay.isEmpty()) {
                    EmptyCard("この日の予定はありません。")
                }
                // Items appear in a fixed order: events, deadlines, streams, then device plans.
                dayEvents.forEach { e -> EventCard(e, p) { open(e.id) } }
                dl.forEach { (e, d) -> DeadlineCard(e, d.label, d.date, p) { open(e.id) } }
                streamsOnDay.forEach { s -> StreamRow(s, p) }
                // A plan with a time shows "<time> <title>", and one without a time shows the
                // title alone.
                phones.forEach { ev ->
                    PhoneEventRow((ev.time?.let { "$it " } ?: "") + ev.title)
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 凡例の色丸とラベル。 */
@Composable
private fun ColorDot(c: Color, label: String) {
    // A legend entry pairs the swatch colour from the grid marks with its label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(4.dp))
        Text(label, color = ak.muted, fontSize = 11.5.sp)
    }
}

/** 端末カレンダーの予定1行。MyBar の破線枠で EventCard と区別する。 */
@Composable
private fun PhoneEventRow(title: String) {
    // Read during composition and captured by the draw lambda, which runs later in the draw phase.
    val lineColor = ak.myBar
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(ak.surface.copy(alpha = 0.5f))
            .drawBehind {
                // The dashed outline is drawn behind the content over the row bounds. The dash
                // intervals 6 and 5 are raw pixels, so the dash length does not scale with
                // density, while the stroke width, given in dp, does.
                drawRoundRect(
                    color = lineColor, cornerRadius = CornerRadius(14.dp.toPx()),
                    style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 5f), 0f))
                )
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The left accent uses the same myBar colour as the bar under grid days that have device
        // plans.
        Box(Modifier.size(width = 4.dp, height = 28.dp).clip(RoundedCornerShape(2.dp)).background(ak.myBar))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = ak.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("スマホのカレンダーの予定", color = ak.muted, fontSize = 12.sp)
        }
    }
}
