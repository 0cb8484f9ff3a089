/*
 * Serializable agency summary holding slug, name, display color and talent count.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

/**
 * Absent color or talents fields decode to these defaults.
 */
@Serializable
data class AgencySummary(
    val slug: String,
    val name: String,
    val color: String = "#EE5C97",
    val talents: Int = 0,
)
