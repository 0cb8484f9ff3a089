/*
 * Serializable response holding events; missing categories decode as an empty list.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
internal data class EventsResponse(
    val items: List<Event>,
    val categories: List<EventCategory> = emptyList(),
)
