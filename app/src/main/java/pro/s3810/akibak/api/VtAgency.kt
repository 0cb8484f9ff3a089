/*
 * Serializable record requiring slug and name; absent other fields decode to their declared
 * defaults.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class VtAgency(
    val slug: String,
    val name: String,
    val desc: String = "",
    val color: String = "#EE5C97",
    val site: String? = null,
    val groups: List<VtGroup> = emptyList(),
)
