/*
 * Holds the app's settings and per-user state as a single immutable value that
 * kotlinx.serialization can encode and decode. Because every field is a val, a change means
 * building a new instance, usually with copy.
 */
package pro.s3810.akibak.data

import kotlinx.serialization.Serializable
import pro.s3810.akibak.api.Stream

/**
 * Every field has a default, so Prefs() builds a complete state and decoding input that lacks a
 * key fills it from the default. pushId, pushIdDev0 and statsId each call newStatsId separately
 * whenever no value is supplied.
 */
@Serializable
data class Prefs(
    val tutorialDone: Boolean = false,
    val marks: Map<String, Mark> = emptyMap(),
    val oshi: List<Oshi> = emptyList(),
    val regions: List<String> = listOf("13"),
    val includeOnline: Boolean = true,
    val expedition: Boolean = true,
    val calendarImport: Boolean = false,
    val calendarIds: Set<String> = emptySet(),
    val notify: Boolean = true,
    val notifyDayBefore: Boolean = true,
    val notifyMorning: Boolean = true,
    val notifyDeadline: Boolean = true,
    val pushNearOnly: Boolean = false,
    val slotsWeekday: Int = DEFAULT_SLOTS,
    val slotsHoliday: Int = DEFAULT_SLOTS,
    val rush: Rush = Rush.None,
    val yuruDaily: Boolean = false,
    val saioshiWarned: Boolean = false,
    val pushShorts: Boolean = false,
    val news: Boolean = false,
    val pushId: String = newStatsId(),
    val pushIdDev0: String = newStatsId(),
    val devMenu: Boolean = false,
    val endpoint: String = "prod",
    val pushSent: String = "",
    val pushSentAt: Long = 0L,
    val stats: Boolean = true,
    val gender: Gender = Gender.NoAnswer,
    val statsId: String = newStatsId(),
    val statsSentAt: Long = 0L,
    val oshiStamps: Map<String, Long> = emptyMap(),
    val prefsStamp: Long = 0L,
    val myStreams: Map<String, Stream> = emptyMap(),
    val lastLoginError: String = "",
    val deadlineDone: Set<String> = emptySet(),
    val demo: Boolean = false,
)
