/*
 * Wraps the schedule payload; a body without items decodes to an empty list.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleResponse(val items: List<Stream> = emptyList())
