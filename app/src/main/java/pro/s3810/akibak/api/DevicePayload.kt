/*
 * Serializable record of a device's token, platform, oshi tiers and scheduling settings; news
 * defaults to false, so kotlinx decoding of input without it still succeeds.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class DevicePayload(
    val token: String,
    val platform: String,
    val oshi: List<OshiTier>,
    val prefs: List<String>,
    val nearOnly: Boolean,
    val online: Boolean,
    val expedition: Boolean,
    val slotsWeekday: Int,
    val slotsHoliday: Int,
    val rush: String,
    val yuru: String,
    val shorts: Boolean,
    val version: String,
    val news: Boolean = false
)
