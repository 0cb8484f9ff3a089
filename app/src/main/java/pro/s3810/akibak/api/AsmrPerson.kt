package pro.s3810.akibak.api

/** A credited person with their role, an optional work count and an optional key. */
data class AsmrPerson(
    val role: String,
    val name: String,
    val works: Int? = null,
    val key: String? = null,
)
