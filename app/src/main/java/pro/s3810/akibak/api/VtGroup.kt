/*
 * Serializable named group of talents; the talent list defaults to empty when missing from input.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class VtGroup(
    val name: String,
    val talents: List<VtTalent> = emptyList(),
)
