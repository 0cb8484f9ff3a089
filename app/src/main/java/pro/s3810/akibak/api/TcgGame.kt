/*
 * Serializable game record; when input omits short, it copies name.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class TcgGame(
    val id: String,
    val name: String,
    val short: String = name
)
