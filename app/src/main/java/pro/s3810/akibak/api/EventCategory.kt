/*
 * Serializable pairing of a key string with its display label.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class EventCategory(
    val key: String,
    val label: String,
)
