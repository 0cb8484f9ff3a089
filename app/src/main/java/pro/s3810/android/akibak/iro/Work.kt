/*
 * Bundles a Card with its genres, people and a sale value that may be null.
 */
package pro.s3810.android.akibak.iro

data class Work(
    val card: Card,
    val genres: List<String>,
    val sale: String?,
    val people: List<Person>,
)
