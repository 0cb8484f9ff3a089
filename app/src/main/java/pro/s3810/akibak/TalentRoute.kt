/*
 * Serializable value pairing agency and slug strings, both required to construct.
 */
package pro.s3810.akibak

import kotlinx.serialization.Serializable

@Serializable
data class TalentRoute(val agency: String, val slug: String)
