/*
 * Holds one talent record decoded through kotlinx serialization.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

/**
 * Only reading may be missing, decoding then as null.
 */
@Serializable
data class VtTalentItem(
    val agency: String,
    val agencyName: String,
    val group: String,
    val slug: String,
    val name: String,
    val reading: String? = null,
)
