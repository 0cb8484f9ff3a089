/*
 * Immutable snapshot of preference values: a region list, five Boolean flags, weekday and holiday
 * slot counts, and a Rush.
 */
package pro.s3810.akibak.data

data class SyncedPrefs(
    val regions: List<String>,
    val online: Boolean,
    val expedition: Boolean,
    val nearOnly: Boolean,
    val slotsWeekday: Int,
    val slotsHoliday: Int,
    val rush: Rush,
    val yuruDaily: Boolean,
    val shorts: Boolean,
)
