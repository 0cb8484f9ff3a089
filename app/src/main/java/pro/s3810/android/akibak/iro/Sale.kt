package pro.s3810.android.akibak.iro

/** セール/キャンペーン 1件。 */
data class Sale(val title: String, val sub: String, val end: String?, val url: String)
