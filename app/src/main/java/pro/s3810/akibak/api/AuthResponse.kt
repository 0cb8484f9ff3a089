/*
 * Serializable pairing of a token with the Account it belongs to.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, val account: Account)
