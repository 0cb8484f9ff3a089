/*
 * Serializable record bundling one talent's agency, group, videos, scheduled streams and goods.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding; agency and talent must be present.
 */
@Serializable
data class VtTalentDetail(
    val agency: VtAgency,
    val group: String = "",
    val talent: VtTalent,
    val videos: List<Video> = emptyList(),
    val schedule: List<Stream> = emptyList(),
    val goods: List<Product> = emptyList()
)
