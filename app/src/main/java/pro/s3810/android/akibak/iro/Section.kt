/*
 * Pairs a title with its list of Card items, compared by value.
 */
package pro.s3810.android.akibak.iro

data class Section(val title: String, val items: List<Card>)
