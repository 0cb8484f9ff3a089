/*
 * Decodes a news entry from JSON, filling defaults for missing fields and keeping the three
 * timestamps as raw JSON so that epochMs can turn each one into epoch milliseconds whenever it is
 * read.
 */
package pro.s3810.akibak.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.time.Instant

@Serializable
data class NewsItem(
    val id: String,
    val kind: String = "info",
    val priority: String = "normal",
    val title: String,
    val body: String = "",
    val url: String? = null,
    @SerialName("published_at") val publishedAt: JsonElement? = null,
    @SerialName("starts_at") val startsAt: JsonElement? = null,
    @SerialName("ends_at") val endsAt: JsonElement? = null,
) {
    /**
     * A getter without a backing field, so it is left out of serialization and recomputed on each
     * access.
     */
    val publishedMs: Long? get() = epochMs(publishedAt)
    val startsMs: Long? get() = epochMs(startsAt)
    val endsMs: Long? get() = epochMs(endsAt)
}

/** ISO-8601 の日時文字列（数値ならそのままミリ秒）をエポックミリ秒に。無い・読めないときは null。 */
internal fun epochMs(e: JsonElement?): Long? {
    // A JSON null is also a JsonPrimitive; it falls through to longOrNull, which gives null.
    val p = e as? JsonPrimitive ?: return null
    // Numbers such as 1.5 or true are not whole longs and give null.
    if (!p.isString) return p.longOrNull
    // A failed parse becomes null instead of throwing.
    return runCatching { Instant.parse(p.content).toEpochMilliseconds() }.getOrNull()
}
