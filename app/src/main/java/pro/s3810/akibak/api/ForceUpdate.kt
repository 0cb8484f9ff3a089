/*
 * Holds the decoded force-update response and compares dot-separated version strings part by part,
 * returning negative, zero or positive.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 強制アップデートの応答。
 */
@Serializable
data class ForceUpdate(
    @SerialName("min_version") val minVersion: String? = null,
    val message: String = "",
    @SerialName("store_url") val storeUrl: String? = null,
)

/** ドット区切りの版を数字ごとに比べる（"1.0.0" と "1.2" など）。足りない桁は 0。 */
fun compareVersions(a: String, b: String): Int {
    /**
     * Parts that are not integers or that overflow Int, such as "a" or "", count as 0.
     */
    val x = a.split('.').map { it.trim().toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        // Parts are compared as numbers, not text, so "1.10" is greater than "1.9" because 10 > 9.
        val c = (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    /**
     * Reached only when every part matches, so "1.0" and "1" compare equal.
     */
    return 0
}
