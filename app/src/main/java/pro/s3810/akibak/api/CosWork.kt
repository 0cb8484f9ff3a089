/*
 * Serializable cosplay work whose public link is built from its slug alone.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class CosWork(
    val slug: String,
    val title: String,
    val look: String = "",
) {
    /** slugから公開URLを組み立てる。 */
    val moeUrl: String get() = "https://moe-site.example/cosplay/work/$slug"
}
