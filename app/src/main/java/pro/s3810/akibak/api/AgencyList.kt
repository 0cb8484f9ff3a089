/*
 * Serializable wrapper for a list of agency summaries; a missing `items` key decodes to an empty
 * list.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
internal data class AgencyList(
    val items: List<AgencySummary> = emptyList()
)
