/*
 * Serializable ranking entry that nests a list of OshiCandidate values.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

/**
 * Only id and title are required; missing keys decode to null or an empty list.
 */
@Serializable
data class VoiceRank(
    val id: String,
    val title: String,
    val circle: String? = null,
    val creators: List<String> = emptyList(),
    val rank: Int? = null,
    val releasedOn: String? = null,
    val url: String? = null,
    val oshi: List<OshiCandidate> = emptyList()
)
