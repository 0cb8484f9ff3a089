package pro.s3810.akibak.screens

import androidx.compose.runtime.Composable
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.Stream
import pro.s3810.akibak.api.vtScheduleAll
import pro.s3810.akibak.data.date
import pro.s3810.akibak.data.today
import pro.s3810.akibak.ui.Grad

val CAT_DOORS = listOf(
    Door("vtuber", "VTuber", "事務所・配信予定", Grad.Vtuber),
    Door("figure", "フィギュア", "新作・発売日", Grad.Figure),
    Door("cos", "コスプレ", "イベント・撮影会", Grad.Cos),
    Door("asmr", "ASMR", "ランキング", Grad.Asmr),
    Door("tcg", "TCG", "カードの値動き", Grad.Tcg),
    Door("akiba", "アキバ", "秋葉原のイベント", Grad.Akiba),
)

private val CAT_TABS = listOf(
    "vtuber" to "VTuber", "cos" to "コスプレ", "figure" to "フィギュア",
    "asmr" to "ASMR", "tcg" to "TCG", "akiba" to "アキバ",
)

private val FIGURE_FILTERS = listOf(
    "soon" to "今月・来月", "all" to "新作の予約", "scale" to "スケール", "deformed" to "デフォルメ",
    "prize" to "プライズ", "gacha" to "ガチャ・食玩")

private val ASMR_TERMS = listOf("day" to "今日", "week" to "今週", "month" to "今月")

private val AKIBA_FILTERS = listOf("今週末", "今月", "すべて", "コラボカフェ", "ポップアップ")

private val CATEGORY_SHORT = mapOf(
    "maid" to "メイド", "pc" to "PC・家電", "hobby" to "ホビー", "anime" to "アニメ",
    "live" to "ライブ・展示", "town" to "街",
)

/** 土曜〜日曜。今日が日曜ならその日だけ */
private fun weekend(t: LocalDate): Pair<LocalDate, LocalDate> {
    // Ordinals run Monday=0 to Sunday=6, so this counts days until Saturday: Wednesday gives
    // (5-2+7)%7=3, Saturday gives 0.
    val toSat = (DayOfWeek.SATURDAY.ordinal - t.dayOfWeek.ordinal + 7) % 7
    // Sunday would give 6, which is next week's Saturday, so it is checked first.
    return if (t.dayOfWeek == DayOfWeek.SUNDAY) t to t
    else t.plus(DatePeriod(days = toSat)) to t.plus(DatePeriod(days = toSat + 1))
}

/**
 * Inclusive at both ends, so an event ending on day a still counts.
 */
private fun Event.overlaps(a: LocalDate, b: LocalDate) =
    date(start) <= b && date(end) >= a

@Composable
private fun rememberLiveSoon(): MoeLoad<List<Stream>> {
    // 日単位でキャッシュ
    val key = "schedule-all-" + today()
    return rememberMoe(key) { client, http ->
        val a = today()
        val to = a.plus(DatePeriod(days = 2))
        // A null schedule stays null. Otherwise live streams sort first, then by start time.
        vtScheduleAll(client, http, a.toString(), to.toString())
            ?.filter { !it.ended && !it.canceled }
            ?.sortedWith(compareBy({ !it.live }, { it.startEpochSec }))
    }
}
