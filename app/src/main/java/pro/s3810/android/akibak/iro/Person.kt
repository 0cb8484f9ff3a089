package pro.s3810.android.akibak.iro

/** 役名→キャスト（リンク先を持ちうる）。 */
data class Person(val role: String, val label: String, val name: String, val url: String?)
