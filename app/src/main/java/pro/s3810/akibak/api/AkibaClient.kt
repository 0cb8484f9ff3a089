package pro.s3810.akibak.api

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class AkibaClient(private val http: HttpClient) {

    /**
     * Extra server fields are ignored rather than failing the decode, and nullable fields may be
     * omitted.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** Fetch the server-fed event grid. Returns list of [Event]. */
    suspend fun events(): List<Event> = eventsWithCategories().first

    /** Single fetch that returns events together with their categories. */
    suspend fun eventsWithCategories(): Pair<List<Event>, List<EventCategory>> {
        val response: HttpResponse = http.get("$API_BASE/moe/events")
        // A non-2xx status throws IllegalStateException carrying the code, before any body
        // parsing.
        if (!response.status.isSuccess()) error("HTTP ${response.status.value}")
        val payload = json.decodeFromString<EventsResponse>(response.bodyAsText())
        return payload.items to payload.categories
    }
}

/**
 * Lenient decoder for the vtuber and news endpoints: extra server fields are ignored, and absent
 * nullable fields decode as null instead of failing.
 */
private val vtJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/**
 * Anonymous usage ping. Any failure is swallowed and reported as `false`.
 */
internal suspend fun AkibaClient.sendStats(http: HttpClient, p: StatsPayload): Boolean = runCatching {
    http.post("$API_BASE/app/stats") {
        contentType(ContentType.Application.Json)
        // Uses the default Json, not vtJson, so null fields in the payload are written out.
        setBody(Json.encodeToString(StatsPayload.serializer(), p))
    }.status.isSuccess()
}.getOrDefault(false)

/**
 * Register this install's device id via a PUT. Returns true only for a 2xx status
 * from [registerDeviceStatus].
 */
internal suspend fun AkibaClient.registerDevice(
    http: HttpClient,
    id: String,
    p: DevicePayload,
    bearer: String? = null,
): Boolean = registerDeviceStatus(http, id, p, bearer) in 200..299

/** Same request as [registerDevice] but returns the raw HTTP status (0 on any failure). */
internal suspend fun AkibaClient.registerDeviceStatus(
    http: HttpClient,
    id: String,
    p: DevicePayload,
    bearer: String? = null,
): Int = runCatching {
    http.put("$API_BASE/app/devices/$id") {
        contentType(ContentType.Application.Json)
        // The Authorization header is sent only when a bearer is given; otherwise the PUT goes out
        // without one.
        if (bearer != null) header(HttpHeaders.Authorization, "Bearer $bearer")
        setBody(Json.encodeToString(DevicePayload.serializer(), p))
    }.status.value
}.getOrDefault(0)

/**
 * Returns false on a non-2xx status or any failure; unlike registration, no bearer is ever sent.
 */
internal suspend fun AkibaClient.unregisterDevice(http: HttpClient, id: String): Boolean = runCatching {
    http.delete("$API_BASE/app/devices/$id").status.isSuccess()
}.getOrDefault(false)

/** Fetch an agency's detail. Returns null on a non-2xx status or any failure. */
internal suspend fun AkibaClient.vtAgency(http: HttpClient, slug: String): VtAgencyDetail? = runCatching {
    val resp = http.get("$API_BASE/moe/vtuber/agencies/$slug")
    // Checked before decoding, so an error body is never parsed as agency data.
    if (!resp.status.isSuccess()) return@runCatching null
    vtJson.decodeFromString(VtAgencyDetail.serializer(), resp.bodyAsText())
}.getOrNull()

/** Fetch a talent's detail within an agency. Returns null on a non-2xx status or any failure. */
internal suspend fun AkibaClient.vtTalent(http: HttpClient, agency: String, slug: String): VtTalentDetail? = runCatching {
    val resp = http.get("$API_BASE/moe/vtuber/agencies/$agency/$slug")
    if (!resp.status.isSuccess()) return@runCatching null
    vtJson.decodeFromString(VtTalentDetail.serializer(), resp.bodyAsText())
}.getOrNull()

/** Talent roster. Returns an empty list on a non-2xx status or any failure. */
internal suspend fun AkibaClient.vtTalents(http: HttpClient): List<VtTalentItem> = runCatching {
    val resp = http.get("$API_BASE/moe/vtuber/talents")
    // An empty list here looks the same to callers as a roster that is really empty.
    if (!resp.status.isSuccess()) return@runCatching emptyList()
    vtJson.decodeFromString(VtTalentsResponse.serializer(), resp.bodyAsText()).items
}.getOrDefault(emptyList())

/** お知らせの応答。force_update があれば最低対応版の案内。 */
@Serializable
data class NewsFeed(
    val items: List<NewsItem> = emptyList(),
    @SerialName("force_update") val forceUpdate: ForceUpdate? = null,
)

/** お知らせを取得する。非 2xx・通信失敗・デコード失敗はすべて null。 */
suspend fun AkibaClient.news(http: HttpClient, platform: String, version: String): NewsFeed? = runCatching {
    val resp = http.get("$API_BASE/news") { parameter("platform", platform); parameter("version", version) }
    if (!resp.status.isSuccess()) return@runCatching null
    vtJson.decodeFromString(NewsFeed.serializer(), resp.bodyAsText())
}.getOrNull()
