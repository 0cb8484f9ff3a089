/*
 * Serializable value carrying one string id, encoded by kotlinx.serialization.
 */
package pro.s3810.akibak

import kotlinx.serialization.Serializable

@Serializable
data class NewsDetailRoute(val id: String)
