/*
 * Serializable record of a key, name, color number and tier, defaulting to Tier.Oshi.
 */
package pro.s3810.akibak.data

import kotlinx.serialization.Serializable

@Serializable
data class Oshi(val key: String, val name: String, val color: Long, val tier: Tier = Tier.Oshi)
