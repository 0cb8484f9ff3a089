package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

/**
 * Private to this file; a body without items fails decoding.
 */
@Serializable
private data class VtTalentsResponse(
    val items: List<VtTalentItem>,
)
