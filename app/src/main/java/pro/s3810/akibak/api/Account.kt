package pro.s3810.akibak.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only id must be present; absent providers decode empty, created null.
 */
@Serializable
data class Account(
    val id: String,
    val providers: List<String> = emptyList(),
    val created: JsonElement? = null
)
