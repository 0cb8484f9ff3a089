/*
 * Serializable record pairing a talent's slug with its display name.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class VideoTalent(
    val slug: String,
    val name: String
)
