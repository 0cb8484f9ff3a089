/*
 * Serializable key-tier string pair for kotlinx.serialization encoding and decoding.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class OshiTier(val key: String, val tier: String)
