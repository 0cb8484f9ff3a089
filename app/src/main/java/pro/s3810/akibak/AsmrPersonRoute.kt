/*
 * Serializable value holding two required strings, role and name; equality compares both.
 */
package pro.s3810.akibak

import kotlinx.serialization.Serializable

@Serializable
data class AsmrPersonRoute(
    val role: String,
    val name: String,
)
