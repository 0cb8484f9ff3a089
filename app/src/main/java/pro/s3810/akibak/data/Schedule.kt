/*
 * Turns the saved oshi entries and added streams in Prefs into a ScheduleQuery for the backend,
 * then narrows the fetched streams to the user's own list and groups them by JST start date.
 */
package pro.s3810.akibak.data

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import pro.s3810.akibak.api.Stream

/**
 * A talent-level entry wins over an agency-level one, and null means the stream matches neither.
 */
fun Prefs.streamOshi(s: Stream): Oshi? =
    oshi.find { it.key == talentKey(s.agency, s.talentSlug) }
        ?: oshi.find { it.key == "agency:${s.agency}" }

fun Prefs.inMy(s: Stream) = streamOshi(s) != null || s.id in myStreams

// バックエンドへ送る問い合わせ条件
fun Prefs.scheduleQuery(first: LocalDate): ScheduleQuery {
    // Talents from added streams are queried too, so an added stream stays current even when its
    // talent is not an oshi.
    val talents = oshi.mapNotNull { talentOf(it.key) } +
        myStreams.values.map { it.agency to it.talentSlug }
    // Sorting and deduplicating give the same query for the same prefs, so repository cache keys
    // match; starting on the 1st covers from seven days before to the 8th of the next month.
    return ScheduleQuery(
        talents = talents.map { (a, s) -> "$a/$s" }.distinct().sorted(),
        agencies = oshi.filter { it.key.startsWith("agency:") }
            .map { it.key.removePrefix("agency:") }.distinct().sorted(),
        from = first.minus(DatePeriod(days = 7)).toString(),
        to = first.plus(DatePeriod(months = 1, days = 7)).toString(),
    )
}

// 1か月分ではなく、1週間先までの範囲
fun Prefs.upcomingQuery(from: LocalDate): ScheduleQuery =
    scheduleQuery(from).copy(from = from.toString(), to = from.plus(DatePeriod(days = 7)).toString())

// 「マイの配信予定」＝推しの配信＋追加した配信
fun Prefs.myStreamList(fetched: List<Stream>): List<Stream> {
    // An added stream is replaced by its fetched copy when one exists, and distinctBy keeps the
    // first of any duplicate id.
    val byId = fetched.associateBy { it.id }
    return (
        fetched.filter { streamOshi(it) != null } +
            myStreams.values.map { byId[it.id] ?: it }
        )
        .distinctBy { it.id }
        .sortedBy { it.startEpochSec }
}

// JST の開始日ごとにまとめる
fun List<Stream>.streamsByDay(): Map<LocalDate, List<Stream>> =
    mapNotNull { s -> s.startJst?.date?.let { it to s } }.groupBy({ it.first }, { it.second })
