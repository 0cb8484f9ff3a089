/*
 * Serializable wrapper around a list of Product items; a missing items field decodes to an empty
 * list.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ProductList(
    val items: List<Product> = emptyList(),
)
