/*
 * Serializable value wrapping one required id string; data class equality compares it.
 */
package pro.s3810.akibak

import kotlinx.serialization.Serializable

@Serializable
data class EventRoute(val id: String)
