/*
 * Serializable video record; every field is required except talent, null when absent.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class Video(
    val id: String,
    val title: String,
    val published: String,
    val thumb: String,
    val url: String,
    val talent: VideoTalent? = null,
)
