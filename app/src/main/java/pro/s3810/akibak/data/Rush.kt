package pro.s3810.akibak.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Rush level, with its display label. */
@Serializable
enum class Rush(val label: String) {
    /**
     * Serial names equal the lowercased constant names, which syncPush's rush value relies on.
     */
    @SerialName("none") None("なし"),
    @SerialName("saioshi") Saioshi("最推しだけ"),
    @SerialName("oshi") Oshi("推し以上"),
}
