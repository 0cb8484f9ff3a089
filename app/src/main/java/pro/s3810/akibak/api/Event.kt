/*
 * Holds one event record decoded with kotlinx.serialization, where og_image and moe_page map from
 * snake_case keys. The moePage flag decides whether pages.moe surfaces as moeUrl or as the akiba
 * fallback.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults (id, kind, name, typeLabel, start, end, area, url, pages) must appear in
 * the input or decoding fails. A missing moe_page decodes as true.
 */
@Serializable
data class Event(
    val id: String,
    val kind: String,
    val name: String,
    val type: String = "",
    val typeLabel: String,
    val agency: String? = null,
    val game: String? = null,
    val talents: List<String> = emptyList(),
    val cast: List<Talent> = emptyList(),
    val start: String,
    val end: String,
    val area: String,
    val venue: String? = null,
    val url: String,
    val note: String? = null,
    val deadlines: List<Deadline> = emptyList(),
    val akiba: Boolean = false,
    val prefs: List<String> = emptyList(),
    val verified: String = "",
    val pages: Pages,
    val hashtags: List<String> = emptyList(),
    @SerialName("og_image") val ogImage: String? = null,
    val over: Boolean = false,
    val category: String? = null,
    @SerialName("moe_page") val moePage: Boolean = true,   // false => pages.moe is used as the akiba link instead
) {
    /**
     * With moePage false and pages.akiba null, moeUrl is null and akibaUrl returns pages.moe, so
     * pages.moe is read by only one of the two.
     */
    val moeUrl: String? get() = if (moePage) pages.moe else null
    // falls back to pages.moe when it isn't a moe page
    val akibaUrl: String? get() = pages.akiba ?: if (!moePage) pages.moe else null
}
