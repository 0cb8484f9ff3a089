/*
 * Holds one category page: its name, an optional sale, an optional URL and its sections.
 */
package pro.s3810.android.akibak.iro

data class CatPage(
    val name: String,
    val sale: Sale?,
    val url: String?,
    val sections: List<Section>,
)
