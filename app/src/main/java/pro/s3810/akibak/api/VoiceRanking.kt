/*
 * Serializable VoiceRank list wrapper; missing items decode as an empty list.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
internal data class VoiceRanking(
    val items: List<VoiceRank> = emptyList(),
)
