/*
 * Models one stream event decoded with kotlinx.serialization and derives status flags and start
 * times from its raw fields. Both start-time values read the same private start string, which uses
 * actual_start only for live or ended streams.
 */
package pro.s3810.akibak.api

import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

// 配信イベント1件。
//
// status は "upcoming" / "live" / "ended" / "canceled" のいずれか。
@Serializable
data class Stream(
    val id: String,
    val agency: String,
    val talent: String,
    @SerialName("talent_name")
    val talentName: String = "",
    val title: String,
    val url: String,
    @SerialName("scheduled_start")
    val scheduledStart: String,
    @SerialName("actual_start")
    val actualStart: String? = null,
    val status: String = "upcoming",
    val kind: String = "live",
) {
    // "/talent/example" → "example"
    val talentSlug: String get() = talent.substringAfterLast('/')

    /**
     * Status matching is exact and case-sensitive, so any other status string leaves all three
     * flags false.
     */
    val live: Boolean get() = status == "live"
    val canceled: Boolean get() = status == "canceled"
    val ended: Boolean get() = status == "ended"

    // live/ended で空でないときだけ actual_start を採用し、
    // それ以外 (upcoming / canceled) は scheduled_start を見る。
    private val startIso: String
        get() = actualStart?.takeIf { (live || ended) && it.isNotBlank() } ?: scheduledStart

    /**
     * If the chosen start string does not convert, scheduledStart is tried next, so the result is
     * null only when both fail.
     */
    val startJst: LocalDateTime?
        get() = startIso.toJst() ?: scheduledStart.toJst()

    // パースできなければ 0
    val startEpochSec: Long
        get() = runCatching {
            // Instant.parse needs an ISO-8601 string with an offset, so a string without one
            // throws and yields 0.
            Instant.parse(startIso).epochSeconds
        }.getOrDefault(0L)
}
