package pro.s3810.akibak.data

import kotlinx.datetime.LocalDate

/** 日付つきの予定。 */
data class MyPlan(
    val title: String,
    /** 時刻の表記。null なら時刻なし。 */
    val time: String?,
    val date: LocalDate,
)
