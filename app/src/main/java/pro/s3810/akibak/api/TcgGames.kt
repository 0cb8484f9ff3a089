/*
 * Serializable wrapper for a game list, which is empty when input omits games.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
internal data class TcgGames(val games: List<TcgGame> = emptyList())
