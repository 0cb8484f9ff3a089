/*
 * Holds three card lists; absent keys decode to empty lists.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class TcgOverview(
    val top: List<TcgCard> = emptyList(),
    val up: List<TcgCard> = emptyList(),
    val down: List<TcgCard> = emptyList(),
)
