/*
 * Serializable navigation destination that identifies an agency screen by its slug.
 */
package pro.s3810.akibak

import kotlinx.serialization.Serializable

@Serializable data class AgencyRoute(val slug: String)
