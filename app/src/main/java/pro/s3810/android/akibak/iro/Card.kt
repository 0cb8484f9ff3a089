/*
 * Holds one listed item: category, id, title, store, by, an optional rank, an Int off value, an
 * optional date, a URL and its Target list.
 */
package pro.s3810.android.akibak.iro

data class Card(
    val cat: String,
    val id: String,
    val title: String,
    val store: String,
    val by: String,
    val rank: Int?,
    val off: Int,
    val date: String?,
    val url: String,
    val oshi: List<Target>,
)
