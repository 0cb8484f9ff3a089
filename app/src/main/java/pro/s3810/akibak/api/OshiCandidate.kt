package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

/** 推し候補。 */
@Serializable
data class OshiCandidate(
    val role: String = "",
    val name: String = "",
    val key: String = "",
)
