/*
 * Serializable page strings; decoding requires moe, while a missing akiba defaults to null.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class Pages(val moe: String, val akiba: String? = null)
