package pro.s3810.android.akibak.iro

/** タイトルニュース（読了反映つき表示用）。 */
data class NewsItem(
    val work: String, val role: String, val name: String, val level: String,
    val title: String, val path: String, val read: Boolean,
)
