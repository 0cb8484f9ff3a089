package pro.s3810.android.akibak.iro

/** ページの内容：カテゴリ一覧、セール（あれば）、セクション群。 */
data class HomePage(
    val cats: List<Pair<String, String>>,
    val sale: Sale?,
    val sections: List<Pair<String, Section>>,
)
