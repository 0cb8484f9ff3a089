/*
 * Holds one work's listing data; moeUrl prefers a url that passes isMoeUrl, otherwise it builds
 * the link from an id that matches WORK_ID.
 */
package pro.s3810.akibak.api

data class AsmrWork(
    val id: String,
    val title: String,
    val circle: String?,
    val cvs: List<String>,
    val released: String?,
    val url: String?,
    val people: List<OshiCandidate> = emptyList(),
    val matched: List<String> = emptyList(),
) {
    /** urlが公開サイトのものならそのまま使い、そうでなければIDから公開URLを組み立てる。 */
    val moeUrl: String
        get() {
            val from = url?.takeIf { isMoeUrl(it) }
            if (from != null) return from
            // An id that does not match leaves wid empty, so the link ends at the bare "/asmr/"
            // path.
            val wid = id.takeIf { WORK_ID.matches(it) } ?: ""
            return "https://moe-site.example/asmr/$wid"
        }
}
