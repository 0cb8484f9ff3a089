package pro.s3810.akibak.platform

/** A screen to open, decoded from a notification's extras. */
data class PushOpen(
    val screen: String,
    val event: String?,
    val agency: String? = null,
    val talent: String? = null,
    val newsId: String? = null,
    val work: String? = null,
    val url: String? = null,
)
