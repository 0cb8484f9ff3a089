package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

/** 1出品（ショップ）。 */
@Serializable
data class Offer(
    val shop: String = "",
    val price: Int? = null,
    val url: String = "",
    val network: String = "",
    val pr: Boolean = false,
)
