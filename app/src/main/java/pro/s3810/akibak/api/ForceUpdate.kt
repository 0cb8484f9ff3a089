package pro.s3810.akibak.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 강제 업데이트 응답.
 */
@Serializable
data class ForceUpdate(
    @SerialName("min_version") val minVersion: String? = null,
    val message: String = "",
    @SerialName("store_url") val storeUrl: String? = null,
)
