package pro.s3810.akibak.api

/**
 * 通信先（本番 / dev0 テスト環境）。
 */
enum class Endpoint(val key: String, val label: String, val base: String) {
    /**
     * Keys are matched exactly by of(), which takes the first match, so keep them unique.
     */
    Prod("prod", "本番",                     "https://api.example/v1"),
    Dev0("dev0", "dev0（テスト環境）",         "https://dev0.api.example/v1");

    /** ベース URL からスキームとパスを除いたホスト名。 */
    val host: String get() = base.removePrefix("https://").substringBefore("/")

    companion object {
        /** キーに一致する通信先。見つからなければ本番。 */
        fun of(key: String?): Endpoint = entries.firstOrNull { it.key == key } ?: Prod
    }
}
