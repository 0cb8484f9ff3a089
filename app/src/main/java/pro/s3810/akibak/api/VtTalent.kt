/*
 * Serializable talent record; slug and name are required, the other fields default to null.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class VtTalent(
    val slug: String,
    val name: String,
    val reading: String? = null,
    val youtube: String? = null,
    val x: String? = null,
    val profile: String? = null,
)
