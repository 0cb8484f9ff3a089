/*
 * Serializable singleton carrying no data; its one instance is the whole value.
 */
package pro.s3810.akibak

import kotlinx.serialization.Serializable

@Serializable
object MainRoute
