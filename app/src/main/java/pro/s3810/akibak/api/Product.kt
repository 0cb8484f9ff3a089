/*
 * Holds one serializable product record, with defaults for optional fields, and derives an app
 * flag and a page URL from it.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val id: String,
    val shop: String = "",
    val shopCode: String = "",
    val name: String,
    val price: Int? = null,
    val images: List<String> = emptyList(),
    val available: Boolean = true,
    val release: Release? = null,
    val preorder: Boolean = false,
    val network: String? = null,
    val offers: List<Offer> = emptyList(),
) {
    /**
     * False when the product's own network or any offer's network is dmm or dlsite; a null network
     * passes.
     */
    val appOk: Boolean
        get() = network != "dmm" && network != "dlsite" && offers.none { it.network == "dmm" || it.network == "dlsite" }

    // id を最初の ':' で二つに分け、その二つから URL を組み立てる
    val moeUrl: String get() {
        // For id "a:b:c" this gives "a" and "b:c"; an id without ':' gets the bare base path.
        val p = id.split(":", limit = 2)
        return if (p.size == 2) "https://xn--r8j453w.com/figure/${p[0]}/${p[1]}" else "https://xn--r8j453w.com/figure"
    }
}
