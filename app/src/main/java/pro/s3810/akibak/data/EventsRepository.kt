/*
 * Fetches events with their categories through AkibaClient and publishes the progress as a
 * StateFlow of Load states. Shared date helpers measure days from today in Japan time, or from a
 * fixed demo day. They also format event dates and places and pick out deadlines still ahead.
 */
package pro.s3810.akibak.data

import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.todayIn
import kotlinx.serialization.SerializationException
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.demo.Demo

/** イベント一覧の取得と、その読み込み状態。 */
class EventsRepository(private val client: AkibaClient) {

    /**
     * Holds Loading until the first refresh finishes.
     */
    private val _state = MutableStateFlow<Load>(Load.Loading)
    val state: StateFlow<Load> = _state.asStateFlow()

    suspend fun refresh() {
        // Only a state that is not Ready goes back to Loading, so a list already shown stays
        // visible during a reload.
        if (_state.value !is Load.Ready) _state.value = Load.Loading
        _state.value = try {
            // イベント一覧とカテゴリが対で返る。
            val (events, categories) = client.eventsWithCategories()
            Load.Ready(events, categories)
        } catch (t: Throwable) {
            // 失敗は理由つきで Failed にする。
            Load.Failed(failureMessage(t), t.message)
        }
    }
}

internal val JST: TimeZone = TimeZone.of("Asia/Tokyo")

private val WEEK = listOf("月", "火", "水", "木", "金", "土", "日")

/**
 * 失敗の内容に応じた案内（サーバー到達不能・形式不正・通信不可）を返す。
 */
internal fun failureMessage(e: Throwable): String {
    // A message starting with "HTTP " and three digits, such as "HTTP 503 …", yields "503". This
    // check comes before the SerializationException one.
    val code = Regex("""^HTTP (\d{3})""").find(e.message.orEmpty())?.groupValues?.get(1)
    return when {
        code != null -> "サーバーにつながりませんでした（$code）。しばらくしてから、もう一度ためしてね。"
        e is SerializationException -> "情報の形が読めませんでした。アプリを最新にして、もう一度ためしてね。"
        else -> "通信できませんでした。電波のよい場所で、もう一度ためしてね。"
    }
}

/**
 * Demo mode fixes today, so daysLeft gives the same result on every run.
 */
internal fun today(): LocalDate = if (Demo.on) Demo.TODAY else Clock.System.todayIn(JST)

/**
 * Parses only the first ten characters, so any time part is dropped. The string must begin with a
 * full ISO date.
 */
internal fun String.date(): LocalDate = LocalDate.parse(take(10))

/**
 * Negative for past dates and zero for today.
 */
internal fun daysLeft(date: String): Int = today().daysUntil(date.date())

internal fun LocalDate.md(): String = "$monthNumber/$day"

/**
 * The ordinal counts from Monday as 0, which matches the order of WEEK.
 */
internal fun LocalDate.week(): String = WEEK[dayOfWeek.ordinal]

/** イベントの開催日表記（同日なら1回、複数日なら範囲）。 */
internal fun Event.dates(): String {
    val s = start.date()
    val e = end.date()
    return if (s == e) {
        "${s.md()}(${s.week()})"
    } else {
        "${s.md()}(${s.week()})〜${e.md()}(${e.week()})"
    }
}

internal fun Event.place(): String = venue ?: area

/** イベントたちの、これからある締め切りだけ（日付順）。 */
internal fun List<Event>.upcomingDeadlines(): List<DeadlineItem> =
    flatMap { event ->
        event.deadlines.map { DeadlineItem(event = event, label = it.label, date = it.date) }
    }.filter { daysLeft(it.date) >= 0 }.sortedBy { it.date }
