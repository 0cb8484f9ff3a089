package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

/**
 * Internal to the api package; a body without items fails decoding.
 */
@Serializable
internal data class VtTalentsResponse(
    val items: List<VtTalentItem>,
)
