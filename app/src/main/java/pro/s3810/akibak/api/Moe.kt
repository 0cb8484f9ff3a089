/*
 * Fetches figure, TCG, ASMR, VTuber and cosplay data from the moe endpoints under API_BASE and
 * turns it into app models. Endpoints with fixed shapes go through moeGet, which decodes straight
 * into wrapper types and turns every failure into null. The ASMR person and work endpoints go
 * through moeJsonOrMissing instead, which returns a raw JsonObject wrapped in Ready so that a 404
 * can be told apart from other failures. workOf and personOf then read those objects field by
 * field with the lenient helpers. Every request shares the moeJson settings, and no state is kept
 * between calls.
 */
package pro.s3810.akibak.api

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

const val MOE_ORIGIN = "https://moe.example"

/**
 * Unknown keys are skipped so new server fields do not break decoding. With coerceInputValues, a
 * null or unknown enum value for a property that has a default gets that default.
 */
private val moeJson = Json { ignoreUnknownKeys = true; explicitNulls = false; coerceInputValues = true }

/**
 * Matches the whole string only: two uppercase letters, then 4 to 12 digits. "AB1234" matches, but
 * "ab1234" and "AB123" do not.
 */
internal val WORK_ID = Regex("^[A-Z]{2}[0-9]{4,12}$")

// /moe 配下への GET。通信失敗・非 2xx・デコード失敗はすべて null。
private suspend inline fun <reified T> HttpClient.moeGet(path: String, vararg q: Pair<String, String>): T? =
    runCatching {
        // Each pair becomes one query parameter. path is pasted into the URL as given, not encoded
        // as segments.
        val r = get("$API_BASE/moe/$path") { for ((k, v) in q) parameter(k, v) }
        // A 2xx reply whose body does not fit T throws inside runCatching, so it also ends as
        // null.
        if (r.status.isSuccess()) moeJson.decodeFromString<T>(r.bodyAsText()) else null
    }.getOrNull()

// app_ok の付いた商品だけを返す。
suspend fun AkibaClient.figuresSoon(http: HttpClient): List<Product>? =
    http.moeGet<ProductList>("figures-soon")?.items?.filter { it.appOk }

/**
 * type is sent as a query parameter, and the same appOk filter applies as in figuresSoon.
 */
suspend fun AkibaClient.figures(http: HttpClient, type: String): List<Product>? =
    http.moeGet<ProductList>("figures", "type" to type)?.items?.filter { it.appOk }

// game 未指定なら全体の集計。
suspend fun AkibaClient.tcgOverview(http: HttpClient, game: String?): TcgOverview? =
    if (game != null) http.moeGet<TcgOverview?>("tcg/overview", "game" to game)
    else http.moeGet<TcgOverview?>("tcg/overview")

suspend fun AkibaClient.tcgGames(http: HttpClient): List<TcgGame>? =
    http.moeGet<TcgGames>("tcg/games")?.games

/**
 * The query always carries app=1, as asmrPersonWorks does.
 */
suspend fun AkibaClient.asmrRanking(http: HttpClient, term: String): List<VoiceRank>? =
    http.moeGet<VoiceRanking>("asmr/ranking", "term" to term, "app" to "1")?.items

suspend fun AkibaClient.cosplayWorks(http: HttpClient): List<CosWork>? =
    http.moeGet<CosWorks>("cosplay-works")?.items

suspend fun AkibaClient.vtAgencies(http: HttpClient): List<AgencySummary>? =
    http.moeGet<AgencyList>("vtuber/agencies")?.items

// 404 は「予定なし」として空リスト、その他の失敗は null。
suspend fun AkibaClient.vtScheduleAll(http: HttpClient, from: String, to: String): List<Stream>? =
    runCatching { val r = http.get("$API_BASE/moe/vtuber/schedule") { parameter("from", from); parameter("to", to) }; if (r.status.isSuccess()) moeJson.decodeFromString<StreamList>(r.bodyAsText()).items else if (r.status.value == 404) emptyList() else null }.getOrNull()

/**
 * The origin must be followed by a slash, so the bare origin string gives false.
 */
fun isMoeUrl(u: String) = u.startsWith("$MOE_ORIGIN/") || u.startsWith("https://dev0.moe.example/")

// 公開ページ（/asmr/{role}/{name}）の URL。
fun asmrPersonUrl(role: String, name: String): String =
    URLBuilder("$MOE_ORIGIN/asmr").apply { appendPathSegments(role, name) }.buildString()

// 空白でない文字列プリミティブだけを返す。
private fun JsonElement?.stringOrNull(): String? = (this as? JsonPrimitive)
    ?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

// 文字列でない（数値の）プリミティブだけを Int にする。
private fun JsonElement?.intValueOrNull(): Int? = (this as? JsonPrimitive)
    ?.takeIf { !it.isString }?.content?.toIntOrNull()

/**
 * For ["A", 3, ""] this returns ["A"], for "B" it returns ["B"], and for null or an object it
 * returns an empty list.
 */
private fun JsonElement?.stringList(): List<String> = when (val t = this) {
    is JsonArray -> t.mapNotNull { it.stringOrNull() }   // 配列
    else -> listOfNotNull(this.stringOrNull())           // 単一の文字列
}

/**
 * Returns null only when both id and work are missing or blank, or when title is. Every other
 * field may be absent.
 */
private fun workOf(o: JsonObject): AsmrWork? {
    val id = o["id"].stringOrNull() ?: o["work"].stringOrNull() ?: return null
    val title = o["title"].stringOrNull() ?: return null
    // oshi may mix objects and plain strings. Objects become candidates, strings go to oshiNames,
    // and anything else is dropped.
    val oshiArray = o["oshi"] as? JsonArray
    val oshi = oshiArray?.mapNotNull { e ->
        val p = e as? JsonObject ?: return@mapNotNull null
        val role = p["role"].stringOrNull() ?: return@mapNotNull null
        val name = p["name"].stringOrNull() ?: return@mapNotNull null
        // A missing key becomes an empty string, not null.
        OshiCandidate(role, name, p["key"].stringOrNull() ?: "")
    }.orEmpty()
    val circle = o["circle"].stringOrNull()
    // creators is read only when cv gives no non-blank strings.
    val creators = o["cv"].stringList().ifEmpty { o["creators"].stringList() }
    // Keeps the first 10 characters, for example the date part of a longer timestamp.
    val released = (o["released"].stringOrNull() ?: o["releasedOn"].stringOrNull())?.take(10)
    val url = o["url"].stringOrNull()
    // oshi 配列のうち文字列だけの要素
    val oshiNames = oshiArray?.mapNotNull { it.stringOrNull() }.orEmpty()
    return AsmrWork(id, title, circle, creators, released, url, oshi, oshiNames)
}

// role・name の欠けた推し候補は落とす。
fun VoiceRank.toWork(): AsmrWork = AsmrWork(
    id,
    title,
    circle,
    creators,
    releasedOn,
    url,
    oshi.filter { it.role.isNotBlank() && it.name.isNotBlank() },
)

// keys のうち最初に配列だったものから、オブジェクト要素だけを取り出す。
private fun JsonObject.objectList(vararg keys: String): List<JsonObject> =
    keys.firstNotNullOfOrNull { this[it] as? JsonArray }?.mapNotNull { it as? JsonObject }.orEmpty()

// role が無ければ key の接頭辞（cv / circle）、それも無ければ引数の role。
private fun personOf(o: JsonObject, role: String): AsmrPerson? {
    val name = o["name"].stringOrNull() ?: return null
    val key = o["key"].stringOrNull()
    // With no role, key "cv:x" gives "cv", while key "tag:x" or no key falls back to the role
    // argument.
    val r = o["role"].stringOrNull()
        ?: key?.substringBefore(':')?.takeIf { it == "cv" || it == "circle" }
        ?: role
    // n must be a JSON number. "5" as a string, or 3.5, gives null.
    return AsmrPerson(r, name, o["n"].intValueOrNull(), key)
}

// 404 は NotReady、その他の失敗は null。本文がオブジェクトでなければ空オブジェクト。
private suspend fun HttpClient.moeJsonOrMissing(url: String, vararg q: Pair<String, String>): Ready<JsonObject>? =
    runCatching {
        val r = get(url) { for ((k, v) in q) parameter(k, v) }
        if (r.status.isSuccess()) {
            // Malformed JSON throws and ends as null. A valid array or primitive becomes an empty
            // object, so objectList then returns nothing.
            Ready.Ok(moeJson.parseToJsonElement(r.bodyAsText()) as? JsonObject ?: JsonObject(emptyMap()))
        } else if (r.status.value == 404) Ready.NotReady else null
    }.getOrNull()

suspend fun AkibaClient.asmrPersonWorks(http: HttpClient, role: String, name: String): Ready<List<AsmrWork>>? {
    // role and name are encoded as separate path segments, so a slash or space in a name is
    // escaped rather than splitting the path.
    val u = URLBuilder("$API_BASE/moe/asmr/people").apply { appendPathSegments(role, name) }.buildString()
    val ready = http.moeJsonOrMissing(u, "app" to "1") ?: return null
    // Works are sorted by first_seen as plain strings, newest first, before parsing. Entries
    // without it sort last because "" is the smallest string.
    return when (ready) {
        // Here a 404 means the person has no works, so it becomes an empty Ok rather than
        // NotReady.
        Ready.NotReady -> Ready.Ok(emptyList())
        // first_seen の新しい順
        is Ready.Ok -> Ready.Ok(
            ready.value.objectList("works")
                .map { it to (it["first_seen"].stringOrNull() ?: "") }
                .sortedByDescending { it.second }
                .mapNotNull { workOf(it.first) }
        )
    }
}

suspend fun AkibaClient.peopleSearch(http: HttpClient, role: String, q: String): Ready<List<AsmrPerson>>? {
    // People without their own role or key prefix get the role that was searched for.
    val ready = http.moeJsonOrMissing("$API_BASE/moe/people", "role" to role, "q" to q) ?: return null
    return when (ready) {
        Ready.NotReady -> Ready.NotReady
        is Ready.Ok -> Ready.Ok(ready.value.objectList("items").mapNotNull { personOf(it, role) })
    }
}

/**
 * A 404 and any other failure both become null here, so the caller cannot tell them apart.
 */
suspend fun AkibaClient.asmrTopPeople(http: HttpClient, role: String): List<AsmrPerson>? =
    (http.moeJsonOrMissing("$API_BASE/moe/asmr/people", "role" to role) as? Ready.Ok<JsonObject>)
        ?.value?.objectList("items")?.mapNotNull { personOf(it, role) }

// 声優の後にサークルを並べる。
suspend fun AkibaClient.asmrCatalog(http: HttpClient): Ready<List<AsmrPerson>>? {
    // The catalog is read from the oshi path, not from moe.
    val ready = http.moeJsonOrMissing("$API_BASE/oshi/catalog") ?: return null
    // After the null check only NotReady is left, so this branch is reached only on a 404.
    if (ready !is Ready.Ok) return Ready.NotReady
    // A missing or non-object asmr field gives an empty list, not an error.
    val asmr = ready.value["asmr"] as? JsonObject ?: return Ready.Ok(emptyList())
    // Entries default to role "cv" or "circle" depending on their list, unless they carry their
    // own role or key prefix.
    return Ready.Ok(
        asmr.objectList("cv").mapNotNull { personOf(it, "cv") } +
            asmr.objectList("circle").mapNotNull { personOf(it, "circle") }
    )
}

suspend fun AkibaClient.asmrNew(http: HttpClient, cvs: List<String>, circles: List<String>): Ready<List<AsmrWork>>? {
    // An empty list leaves its parameter out. For cvs ["a","b"] and no circles, the query is
    // cvs=a,b, days=30, limit=50.
    val p = buildList {
        if (cvs.isNotEmpty()) add("cvs" to cvs.joinToString(","))
        if (circles.isNotEmpty()) add("circles" to circles.joinToString(","))
        add("days" to "30"); add("limit" to "50")
    }
    val ready = http.moeJsonOrMissing("$API_BASE/moe/asmr/new", *p.toTypedArray()) ?: return null
    return when (ready) {
        Ready.NotReady -> Ready.NotReady
        is Ready.Ok -> Ready.Ok(ready.value.objectList("items").mapNotNull(::workOf))
    }
}
