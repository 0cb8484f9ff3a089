/*
 * Talks to the app's JSON API: requests go to an origin chosen by the akibak.host property or the
 * current endpoint, and the responses are parsed by hand into the page and settings models. Both
 * get and post turn any failure or non-success status into null. Before that check, each one also
 * saves an iro_dev cookie from the response into SharedPreferences, so once the server issues an
 * id, every later request carries it. Oshi levels live in a StateFlow that refreshOshi fills,
 * setLevel patches and deleteAll clears. Calls that need a device id return an empty or default
 * result when none is stored.
 */
package pro.s3810.android.akibak.iro

import android.content.SharedPreferences
import androidx.core.content.edit
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import io.ktor.http.isSuccess
import java.net.URI
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.Endpoint

/** レベル：値→表示ラベル。 */
val LEVELS = listOf(
    "kininaru" to "気になる",
    "yuru" to "ゆる推し",
    "oshi" to "推し",
    "saioshi" to "最推し",
)

/**
 * Scans the four pairs in order; an unknown value gives null rather than a fallback label.
 */
fun levelLabel(l: String): String? = LEVELS.find { it.first == l }?.second

// === JSON の手パース ===
internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
/**
 * A missing key or a non-primitive value gives null, so each caller picks its own default.
 */
internal fun JsonObject.i(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
/**
 * A missing or non-array value acts as an empty array, so mapping it yields an empty list instead
 * of failing.
 */
internal fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())
internal fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

// 3要素以上の配列だけを Target にする
private fun target(e: JsonElement): Target? {
    // Anything that is not an array is dropped, and elements after the third are ignored.
    val a = e as? JsonArray ?: return null
    if (a.size < 3) return null
    return Target(a[0].jsonPrimitive.content, a[1].jsonPrimitive.content, a[2].jsonPrimitive.content)
}

/**
 * Missing text fields become "", but rank and date stay null, off defaults to 0, and oshi entries
 * that are not arrays of at least three are skipped.
 */
internal fun JsonObject.card(): Card = Card(
    cat = s("cat") ?: "",
    id = s("id") ?: "",
    title = s("title") ?: "",
    store = s("store") ?: "",
    by = s("by") ?: "",
    rank = i("rank"),
    off = i("off") ?: 0,
    date = s("date"),
    url = s("url") ?: "",
    oshi = arr("oshi").mapNotNull { target(it) },
)

internal fun JsonObject?.sale(): Sale? =
    this?.let { Sale(title = it.s("title") ?: "", sub = it.s("sub") ?: "", end = it.s("end"), url = it.s("url") ?: "") }

/**
 * Each item must be an object; jsonObject throws otherwise, and this runs after get has returned,
 * outside its runCatching.
 */
internal fun JsonObject.section(): Section = Section(
    title = s("title") ?: "",
    items = arr("items").map { it.jsonObject.card() },
)

class IroApi(
    private val http: HttpClient,
    private val prefs: SharedPreferences,
) {
    // Also switches the default origin, the preference key for the device id and whether access
    // headers are sent.
    val dev0: Boolean get() = ApiTarget.current == Endpoint.Dev0
    // 設定 akibak.host があれば、そのスキーム・ホスト・ポートへ向ける。
    val origin: String get() = System.getProperty("akibak.host")?.let { URI(it).run { "$scheme://$authority" } }
        ?: if (dev0) "https://dev0.colorapp.example" else "https://colorapp.example"

    // Separate keys keep the dev0 id and the production id apart, so switching endpoints picks up
    // that endpoint's own stored id.
    private val idKey: String get() = if (dev0) "device_dev0" else "device"
    // Reads prefs on every access, so an id saved by saveDeviceId applies to the very next
    // request; assigning null removes the key.
    private var deviceId: String?
        get() = prefs.getString(idKey, null)
        set(v) = prefs.edit { if (v == null) remove(idKey) else putString(idKey, v) }

    // Read on each use; this is the zone id, for example "Asia/Tokyo", not an offset.
    private val tz: String get() = TimeZone.getDefault().id

    // 自アプリ通信の共通付与：端末固有の iro_dev（未取得時は無し）＋ dev0のみ CF Access 鍵。
    private fun HttpRequestBuilder.common() {
        // No cookie is sent until the server has issued an id, and the server can use that absence
        // to issue one.
        deviceId?.let { header("Cookie", "iro_dev=$it") }
        if (dev0) {
            // With no keys configured, dev0 requests go out without these headers.
            ApiTarget.keys?.let {
                header("CF-Access-Client-Id", it.clientId)
                header("CF-Access-Client-Secret", it.clientSecret)
            }
        }
    }

    // 応答の Set-Cookie から iro_dev を拾って端末に保存。
    private fun saveDeviceId(r: HttpResponse) {
        // Only a 32-character lowercase hex value matches, and the first matching Set-Cookie
        // header wins; with no match, the stored id is left unchanged.
        val v = r.headers.getAll("Set-Cookie").orEmpty()
            .firstNotNullOfOrNull { Regex("(?:^|;\\s*)iro_dev=([0-9a-f]{32})").find(it)?.groupValues?.get(1) }
        if (v != null) deviceId = v
    }

    private suspend fun get(path: String): JsonObject? = runCatching {
        // saveDeviceId runs before the status check, so an id issued on an error response is still
        // kept. Any exception, including a non-object body, yields null.
        http.get("$origin$path") { common() }.also(::saveDeviceId).takeIf { it.status.isSuccess() }?.bodyAsText()
            ?.let { Json.parseToJsonElement(it).jsonObject }
    }.getOrNull()

    // POST：本文は JSON 文字列として送る。失敗・非成功応答は null。
    private suspend fun post(path: String, body: JsonObject = JsonObject(emptyMap())): JsonObject? = runCatching {
        // Passes the request URL and sets the method explicitly; common() runs before the body is
        // set.
        val r = http.request(origin + path) {
            method = HttpMethod.Post; common()
            setBody(TextContent(body.toString(), ContentType.Application.Json))
        }.also(::saveDeviceId)
        // A non-success status returns null without reading the body; a body that is not a JSON
        // object throws and becomes null.
        if (r.status.isSuccess()) Json.parseToJsonElement(r.bodyAsText()).jsonObject else null
    }.getOrNull()

    // トップ：カテゴリ一覧＋セール＋カテゴリ別セクション。
    suspend fun home(): HomePage? = get("/v1/app/home")?.let { d ->
        HomePage(
            cats = d.arr("cats").map { e -> e.jsonObject.let { it.s("key").orEmpty() to it.s("name").orEmpty() } },
            sale = d.obj("sale").sale(),
            sections = d.arr("sections").map { e -> e.jsonObject.let { it.s("cat").orEmpty() to it.section() } },
        )
    }

    // カテゴリ：名前 + セール + URL + セクション群。
    suspend fun cat(key: String): CatPage? = get("/v1/app/cat/$key")?.let { d ->
        CatPage(
            name = d.s("name").orEmpty(), sale = d.obj("sale").sale(),
            url = d.s("url"), sections = d.arr("sections").map { it.jsonObject.section() },
        )
    }

    // 作品詳細：メイン作品カード + ジャンル + セール + 参加者。
    suspend fun work(category: String, id: String): Work? = get("/v1/app/work/$category/$id")?.let { d ->
        Work(
            card = d.card(),
            genres = d.arr("genres").map { it.jsonPrimitive.content },
            sale = d.s("sale"),
            people = d.arr("people").map { e -> e.jsonObject.let { Person(it.s("role").orEmpty(), it.s("label").orEmpty(), it.s("name").orEmpty(), it.s("url")) } },
        )
    }

    // 推し：キー→レベルの軽量マップ。
    private val _levels = MutableStateFlow<Map<String, String>>(emptyMap())
    // Keys come from the first two elements of each item, for example ["x","y","oshi"] becomes
    // "x|y" → "oshi".
    val levels: StateFlow<Map<String, String>> = _levels.asStateFlow()

    // device未発行ならサーバを触らずマップを空にするだけ。
    suspend fun refreshOshi() {
        // Skips the server entirely, so no request goes out that could issue an id.
        if (deviceId == null) { _levels.value = emptyMap(); return }
        // A failed fetch keeps the previous map rather than clearing it.
        val d = get("/v1/oshi/all") ?: return
        // Items that are not arrays of at least three elements are skipped; a repeated key keeps
        // the last level.
        _levels.value = d.arr("items").mapNotNull { e ->
            if (e is JsonArray && e.size >= 3) "${e[0].jsonPrimitive.content}|${e[1].jsonPrimitive.content}" to
                    e[2].jsonPrimitive.content else null
        }.toMap()
    }

    // 星タップ：level=null で解除、それ以外は登録/変更。成功時だけマップ更新。
    suspend fun setLevel(t: Target, level: String?): Boolean {
        // Removal sends only role and name, while adding or changing also sends cat, the level and
        // the time zone.
        val d = if (level == null) post(
            "/v1/oshi/remove", buildJsonObject { put("role", t.role); put("name", t.name) },
        ) else post(
            "/v1/oshi",
            buildJsonObject { put("cat", t.cat); put("role", t.role); put("name", t.name); put("level", level); put("tz", tz) },
        )
        // Only the JSON boolean true counts as success; the string "true", a missing field or a
        // failed request all return false and leave the map untouched.
        if (d?.get("ok") != JsonPrimitive(true)) return false
        // Builds a new map instead of mutating the current one, so the StateFlow value changes and
        // collectors see the update.
        _levels.value = _levels.value.toMutableMap().apply { if (level == null) remove(t.key) else put(t.key, level) }
        return true
    }

    // 設定：届け方/頻度＋推し一覧（{cat,role,name,level}）。
    suspend fun me(): Pair<Settings, List<MyOshi>>? {
        if (deviceId == null) return null  // device未発行なら呼ばない
        val d = get("/v1/me") ?: return null
        // Without a device object, the whole result is null, even if the oshi list came back.
        val u = d.obj("device") ?: return null
        // An entry without a level is treated as kininaru.
        val oshi = d.arr("oshi").map { e -> e.jsonObject.let { MyOshi(Target(it.s("cat").orEmpty(), it.s("role").orEmpty(), it.s("name").orEmpty()), it.s("level") ?: "kininaru") } }
        // push is true only when its content is exactly "true", which covers both a JSON true and
        // the string "true".
        return Settings(u.s("show") ?: "hide", u.s("urgent") ?: "none", u.s("yuru_freq") ?: "week", u.s("push") == "true") to oshi
    }

    // 設定の単一変更。
    suspend fun setSetting(key: String, value: String): Boolean {
        // The key is sent as the field name unchanged, so it must be a name the server accepts.
        val d = post("/v1/me", buildJsonObject { put(key, value); put("tz", tz) })
        return d?.get("ok") == JsonPrimitive(true)
    }

    // 新着：推しの新作タイムライン。
    suspend fun news(): List<NewsItem> = (get("/v1/oshi/news") ?: return emptyList()).arr("items").map { e ->
        e.jsonObject.let {
            // read is true whenever the key is present and not JSON null, so even "read": false
            // counts as read.
            NewsItem(it.s("work").orEmpty(), it.s("role").orEmpty(), it.s("name").orEmpty(), it.s("level").orEmpty(), it.s("title").orEmpty(), it.s("path").orEmpty(), it["read"] != null && it["read"] != JsonNull)
        }
    }

    // 未読数。device未発行なら 0。
    suspend fun newsCount(): Int = if (deviceId == null) 0 else (get("/v1/oshi/news/count") ?: return 0).i("unread") ?: 0

    // The result is ignored, so a failed mark-read goes unnoticed here.
    suspend fun markRead() { post("/v1/oshi/news/read") }

    // 通知登録：FCM token＋端末TZ。
    suspend fun registerPush(token: String): Boolean {
        // Sent even without a device id; if the response issues one, saveDeviceId stores it.
        val d = post("/v1/me/fcm", buildJsonObject { put("token", token); put("tz", tz) })
        return d?.get("ok") == JsonPrimitive(true)
    }

    // Without a stored id, there is nothing to unregister, so no request is sent.
    suspend fun unregisterPush() { if (deviceId != null) post("/v1/me/fcm/delete") }

    // 全消去。device未発行なら何もせず成功扱い。
    suspend fun deleteAll(): Boolean {
        if (deviceId == null) return true
        val d = post("/v1/me/delete")
        if (d?.get("ok") != JsonPrimitive(true)) return false
        // Clearing the id means the next request carries no cookie, and the local oshi map is
        // emptied to match.
        deviceId = null; _levels.value = emptyMap()
        return true
    }

    // アプリ更新の確認用。
    suspend fun apk(): Apk? = get("/v1/app/apk")?.let { d ->
        Apk(d.i("version_code") ?: return null, d.s("version_name").orEmpty(), d.i("min_version_code") ?: 0, d.s("url") ?: "$origin/app", d.arr("notes").map { it.jsonPrimitive.content })
    }
}
