/*
 * Serializable deadline record of label and date strings; source may be omitted when decoding.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class Deadline(
    val label: String,
    val date: String,
    val source: String = "",
)
