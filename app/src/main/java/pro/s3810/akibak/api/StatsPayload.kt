/*
 * Immutable kotlinx-serializable record of four strings and two string lists.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class StatsPayload(
	val id: String,
	val prefs: List<String>,
	val oshi: List<String>,
	val gender: String,
	val version: String,
	val platform: String
)
