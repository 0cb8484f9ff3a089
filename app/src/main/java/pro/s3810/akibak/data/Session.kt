/*
 * Serializable pairing of a token and an Account; syncedAt falls back to 0 when the encoded data
 * omits it.
 */
package pro.s3810.akibak.data

import kotlinx.serialization.Serializable
import pro.s3810.akibak.api.Account

@Serializable
data class Session(val token: String, val account: Account, val syncedAt: Long = 0)
