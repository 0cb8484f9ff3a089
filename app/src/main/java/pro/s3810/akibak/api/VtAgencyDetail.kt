/*
 * Serializable agency bundle; its videos, schedule and goods lists default to empty when missing
 * from decoded input.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class VtAgencyDetail(
    val agency: VtAgency,
    val videos: List<Video> = emptyList(),
    val schedule: List<Stream> = emptyList(),
    val goods: List<Product> = emptyList(),
)
