/*
 * Turns fetched events and user prefs into scheduled local reminders, decides whether an event
 * counts as near by region, online or travel settings, groups device calendar entries by date, and
 * gives the epoch window for a month view. planReminders walks each event not flagged over and
 * appends reminders in a fixed order per event, with times resolved in JST through the private at
 * helper. byDay spreads each device entry over every date it covers.
 */
package pro.s3810.akibak.data

import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.platform.DeviceEvent
import pro.s3810.akibak.platform.Reminder

/** リマインダーを組み立てる純粋関数 */
fun planReminders(events: List<Event>, p: Prefs): List<Reminder> {
    // With notify off no reminders are made, whatever the other flags say.
    if (!p.notify) return emptyList()
    // Per event the order is eve, then morning, then each deadline's 3-day and 1-day reminders;
    // ids combine the event id, the deadline date and a suffix, so the same inputs give the same
    // ids.
    val out = mutableListOf<Reminder>()
    for (e in events.filter { !it.over }) {
        // A null mark skips the eve and morning reminders, but deadline reminders can still come
        // through the oshi check below.
        val m = p.marks[e.id]
        val start = e.start.date()
        if (m != null) {
            // E.g. an event starting on the 15th rings at 20:00 JST on the 14th, and the morning
            // one at 08:00 JST on the 15th.
            if (p.notifyDayBefore) out += Reminder(
                id = "ev-${e.id}-eve",
                atEpoch = at(start.minus(DatePeriod(days = 1)), 20),
                title = "明日は「${e.name}」",
                body = "りんか：${e.place()}だよ！ 忘れ物ないようにね。",
            )
            if (p.notifyMorning) out += Reminder(
                id = "ev-${e.id}-am",
                atEpoch = at(start, 8),
                title = "今日は「${e.name}」",
                body = "りんか：いってらっしゃい！ ${e.place()}で楽しんでね。",
            )
        }
        // 締切はマーク済みか推し系のみ — 推し未設定と「気になる」は鳴らさない
        if (p.notifyDeadline && (m != null || p.oshiOf(e).let { it != null && it.tier != Tier.Kininaru })) for (d in e.deadlines) {
            // E.g. a deadline dated the 10th gives reminders at 08:00 JST on the 7th and on the
            // 9th.
            val due = d.date.date()
            // 3日前と前日の、それぞれ8時に通知する
            out += Reminder(
                id = "dl-${e.id}-${d.date}-3",
                atEpoch = at(due.minus(DatePeriod(days = 3)), 8),
                title = "締切まであと3日",
                body = "${e.name}：${d.label}（${due.md()}まで）",
            )
            out += Reminder(
                id = "dl-${e.id}-${d.date}-1",
                atEpoch = at(due.minus(DatePeriod(days = 1)), 8),
                title = "締切は明日",
                body = "りんか：${e.name}の${d.label}は明日までだよ！",
            )
        }
    }
    return out
}

/**
 * The hour is JST wall time, e.g. at(d, 20) is 20:00 JST on d.
 */
private fun at(date: LocalDate, hour: Int): Long =
    LocalDateTime(date, LocalTime(hour, 0)).toInstant(JST).epochSeconds

/** 地域に行けるか。onlineと遠征は設定次第で近いとみなす */
fun Event.isNear(p: Prefs): Boolean =
    prefs.any { it in p.regions }
        || (p.includeOnline && "online" in prefs)
        || (p.expedition && type in setOf("live", "expo"))

/** 端末カレンダーの予定を日ごとにまとめる。複数日にまたがるものは全日に出す */
fun List<DeviceEvent>.byDay(): Map<LocalDate, List<MyPlan>> {
    val out = mutableMapOf<LocalDate, MutableList<MyPlan>>()
    for (d in this) {
        // All-day entries take their dates from the UTC calendar, timed entries from JST.
        val tz = if (d.allDay) TimeZone.UTC else JST
        val s = Instant.fromEpochSeconds(d.startEpoch).toLocalDateTime(tz)
        // 終了は排他的（終日=翌日0時）。1秒引いてから日付を取る
        val e = Instant.fromEpochSeconds(if (d.allDay) d.endEpoch - 1 else d.endEpoch)
            .toLocalDateTime(tz).date
        var day = s.date
        var guard = 0  // 長すぎる予定は60日で打ち切る
        // Both end dates are inclusive; guard caps one event at 60 day entries, so longer events
        // are cut off.
        while (day <= e && guard < 60) {
            // E.g. a timed entry from 23:00 on the 1st to 01:00 on the 2nd gives "23:00" on the
            // 1st and null on the 2nd.
            val time = when {
                d.allDay -> null
                // Only the first day of a timed event carries a start time, e.g. 9:05 gives
                // "9:05"; the hour is not padded.
                day == s.date -> "${s.hour}:${s.minute.toString().padStart(2, '0')}"
                else -> null
            }
            // Each covered day gets its own MyPlan with the same title, carrying that day's date.
            out.getOrPut(day) { mutableListOf() } += MyPlan(d.title, time, day)
            day = day.plus(DatePeriod(days = 1))
            guard += 1
        }
    }
    // Dates with no plans have no key, so a lookup for them returns null rather than an empty
    // list.
    return out
}

/**
 * 月タブに落とすイベントの範囲。月の前後1週間まで取る。
 */
fun monthRange(first: LocalDate): Pair<Long, Long> = Pair(
    first.minus(DatePeriod(days = 7)).atStartOfDayIn(JST).epochSeconds,
    first.plus(DatePeriod(months = 1, days = 7)).atStartOfDayIn(JST).epochSeconds,
)
