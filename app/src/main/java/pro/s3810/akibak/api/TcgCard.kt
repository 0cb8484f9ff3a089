/*
 * Holds one serializable card record with optional price fields, and derives a web link and a
 * price change from it.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class TcgCard(
    val id: String,
    val game: String,
    val set: String = "",
    val cid: String = "",
    val number: String = "",
    val name: String,
    val rarity: String = "",
    val price: Int? = null,
    val prev7: Int? = null,
    val updated: String = "",
    val image: String? = null,
) {
    /**
     * Blank set or cid defaults leave empty path segments in the link.
     */
    val moeUrl: String get() = "https://xn--r8j453w.com/tcg/$game/$set/$cid"
    /**
     * Null unless both price and prev7 are present; for example, price 500 and prev7 450 give 50.
     */
    val diff: Int? get() = price?.let { p -> prev7?.let { p - it } }
}
