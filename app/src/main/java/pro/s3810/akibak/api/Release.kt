/*
 * Serializable release date whose year, month and day may each be absent, plus a text label.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    val y: Int? = null,
    val m: Int? = null,
    val d: Int? = null,
    val label: String = "",
)
