/*
 * Serializable value carrying a single path, which can be omitted because a default is supplied.
 */
package pro.s3810.akibak

import kotlinx.serialization.Serializable

@Serializable
data class ExtraRoute(val path: String = "")
