// Stand-in for the app's own backend (tests and local runs only): the API_BASE endpoints under /v1,
// the /auth/login web page (302 to redirect_uri?code=…&state=…) and the 色萌え origin's /v1/app/*,
// /v1/oshi*, /v1/me* (device cookie iro_dev). An in-process server on 127.0.0.1 serving the data
// document it is given; state lives in memory. Errors answer {"error": code}.
// Data document keys, in the field names of the app's @Serializable classes:
//   events, categories; agencies (VtAgency with groups); streams (Stream, talent "agency/slug");
//   videos (Video + agency); figures (Product + type, talent "agency/slug"); tcg_games, tcg_cards;
//   asmr (works: id, title, circle, creators, releasedOn, url, first_seen, ranks {day|week|month});
//   cosplay_works; news; force_update; auth_ready {app|web: {google, apple, line}} (optional);
//   iro {sale, cats [{key, name, url, sale}], works [card fields + section, genres, sale, people], apk}.
// "{today}", "{today+N}", "{today-N}" in the text become JST dates (yyyy-MM-dd).
// ID tokens (Google, Apple): "<header>.<payload>.<signature>", payload base64url JSON naming "sub"
// (see idToken()); header and signature are not checked. /auth/login signs in its `sub` query
// (default "<provider>-user").
package pro.s3810.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Each request runs through serve(), which builds a Req, lets route() pick a handler by method and
 * path (a "*" segment matches any one segment), and turns a thrown Fail into its status with an
 * {"error"} body and any other exception into 500 "internal". Paths matching iroPath first resolve
 * or issue the iro_dev device cookie, so those handlers share one IroDevice per cookie. All state
 * sits in concurrent in-memory maps that tests can read or edit directly, for example removing a
 * token from sessions to force a 401. start() must run before linkStart(), because that URL is
 * built from the bound address.
 */
class BackendStub(data: String) {
    /** A registered device: the last PUT body and the account of the bearer it came with. */
    class Device(val payload: JsonObject, val account: String?)
    /** An account: provider → subject of each sign-in identity. */
    class Account(val id: String, val identities: MutableMap<String, String>, val created: String)
    /** A 色萌え device (cookie iro_dev): oshi "role|name" → {cat, role, name, level}, settings, FCM token, read news. */
    class IroDevice {
        val oshi = LinkedHashMap<String, JsonObject>()
        val settings = linkedMapOf("show" to "hide", "urgent" to "none", "yuru_freq" to "week", "push" to "false")
        var fcm: String? = null
        val read = mutableSetOf<String>()
    }
    private class Code(val provider: String, val sub: String, val challenge: String, val until: Long)
    private class Fail(val status: Int, val code: String) : Exception(code)
    private class Reply(val status: Int, val body: JsonElement?, val headers: Map<String, String> = emptyMap())

    val devices = ConcurrentHashMap<String, Device>()
    val stats = CopyOnWriteArrayList<JsonObject>()
    val accounts = ConcurrentHashMap<String, Account>()
    /** Session token → account id. Remove a token to make the app's session expire (401). */
    val sessions = ConcurrentHashMap<String, String>()
    /** Account id → synced document {oshi: [{key, level, color, updated_at, name}], prefs: {…, updated_at}}. */
    val synced = ConcurrentHashMap<String, JsonObject>()
    /** 色萌え devices by cookie value. */
    val iro = ConcurrentHashMap<String, IroDevice>()

    private val jst = ZoneId.of("Asia/Tokyo")
    private val doc: JsonObject = Json.parseToJsonElement(
        Regex("\\{today([+-]\\d+)?\\}").replace(data) {
            LocalDate.now(jst).plusDays(it.groupValues[1].toLongOrNull() ?: 0).toString()
        }).jsonObject
    private val codes = ConcurrentHashMap<String, Code>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var base = ""

    /** Starts on 127.0.0.1 (ephemeral port); returns "http://127.0.0.1:<port>". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { serve(it) }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}"
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Signs [provider]/[sub] in as the app would and returns the session token. */
    fun session(provider: String, sub: String): String = signIn(provider, sub).first

    companion object {
        /** An ID token this stand-in accepts for [sub]. */
        fun idToken(sub: String, email: String = "$sub@example.com"): String {
            val b64 = Base64.getUrlEncoder().withoutPadding()
            val payload = JsonObject(mapOf("sub" to JsonPrimitive(sub), "email" to JsonPrimitive(email)))
            return "eyJhbGciOiJub25lIn0." + b64.encodeToString(payload.toString().toByteArray()) + ".stub"
        }
    }

    // ---- HTTP plumbing ----

    private inner class Req(val ex: HttpExchange) {
        val method: String = ex.requestMethod
        val seg: List<String> = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { p -> p.substringBefore('=').dec() to p.substringAfter('=', "").dec() }
        val text: String = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val out = LinkedHashMap<String, String>()
        fun q(k: String) = query[k]?.takeIf { it.isNotBlank() }
        fun body(): JsonObject = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: throw Fail(400, "invalid")
        fun bearer(): String? = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        private fun String.dec() = URLDecoder.decode(this, Charsets.UTF_8)
    }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            val r = Req(ex)
            route(r).let { Reply(it.status, it.body, it.headers + r.out) }
        } catch (f: Fail) {
            Reply(f.status, obj("error" to f.code))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, obj("error" to "internal"))
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        val bytes = reply.body?.toString()?.toByteArray() ?: ByteArray(0)
        if (reply.body != null) ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private val iroPath = Regex("^(app/(home|apk|cat/[^/]+|work/[^/]+/[^/]+)|oshi(/all|/remove|/news|/news/count|/news/read)?|me(/fcm|/fcm/delete|/delete)?)$")

    private fun route(r: Req): Reply {
        if (r.seg == listOf("auth", "login")) return webLogin(r)
        if (r.seg.firstOrNull() != "v1") throw Fail(404, "not_found")
        val s = r.seg.drop(1)
        val path = s.joinToString("/")
        // "*" は任意の 1 セグメント
        fun on(method: String, p: String) = r.method == method && p.split('/').let { ps ->
            ps.size == s.size && ps.indices.all { ps[it] == "*" || ps[it] == s[it] }
        }
        val iroDev = if (iroPath.matches(path)) iroDevice(r) else null
        val d by lazy { iroDev!!.second }
        return Reply(200, when {
            on("GET", "moe/events") -> obj("items" to arr("events"), "categories" to arr("categories"))
            on("GET", "moe/vtuber/agencies") -> agencyList()
            on("GET", "moe/vtuber/agencies/*") -> agencyDetail(s[3])
            on("GET", "moe/vtuber/agencies/*/*") -> talentDetail(s[3], s[4])
            on("GET", "moe/vtuber/talents") -> obj("items" to talentItems())
            on("GET", "moe/vtuber/schedule") -> schedule(r)
            on("GET", "moe/figures-soon") -> obj("items" to figuresSoon())
            on("GET", "moe/figures") -> obj("items" to figures(r.q("type") ?: throw Fail(400, "invalid")))
            on("GET", "moe/tcg/games") -> obj("games" to arr("tcg_games"))
            on("GET", "moe/tcg/overview") -> tcgOverview(r.q("game"))
            on("GET", "moe/asmr/ranking") -> asmrRanking(r.q("term"))
            on("GET", "moe/asmr/people") -> obj("items" to people(r.q("role"), null).take(30))
            on("GET", "moe/asmr/people/*/*") -> personWorks(s[3], s[4])
            on("GET", "moe/people") -> obj("items" to people(r.q("role"), r.q("q") ?: throw Fail(400, "invalid")))
            on("GET", "moe/asmr/new") -> asmrNew(r)
            on("GET", "oshi/catalog") -> obj("asmr" to obj("cv" to people("cv", null), "circle" to people("circle", null)))
            on("GET", "moe/cosplay-works") -> obj("items" to arr("cosplay_works"))
            on("GET", "news") -> obj("items" to arr("news"), "force_update" to doc["force_update"])
            on("POST", "app/stats") -> stat(r.body())
            on("PUT", "app/devices/*") -> register(r, s[2])
            on("DELETE", "app/devices/*") -> ok().also { devices.remove(s[2]) }
            on("GET", "auth/status") -> obj("ready" to authReady)
            on("POST", "auth/google") -> idTokenSignIn(r.body(), "google")
            on("POST", "auth/apple") -> idTokenSignIn(r.body(), "apple")
            on("POST", "auth/exchange") -> exchange(r)
            on("POST", "auth/logout") -> ok().also { sessions.remove(authed(r).second) }
            on("GET", "account") -> accountJson(authed(r).first)
            on("DELETE", "account") -> deleteAccount(authed(r).first)
            on("GET", "account/sync") -> syncDoc(authed(r).first.id)
            on("PUT", "account/sync") -> putSync(authed(r).first.id, r.body())
            on("POST", "account/link/start") -> linkStart(r)
            on("DELETE", "account/identities/*") -> unlink(r, s[2])
            // 色萌え
            on("GET", "app/home") -> iroHome()
            on("GET", "app/cat/*") -> iroCat(s[2])
            on("GET", "app/work/*/*") -> iroWork(s[2], s[3])
            on("GET", "app/apk") -> iroData["apk"] ?: throw Fail(404, "not_found")
            on("GET", "oshi/all") -> obj("items" to d.oshi.values.map { listOf(it["role"], it["name"], it["level"]) })
            on("POST", "oshi") -> setOshi(d, r.body())
            on("POST", "oshi/remove") -> ok().also { r.body().let { b -> d.oshi.remove("${b.str("role")}|${b.str("name")}") } }
            on("GET", "oshi/news") -> obj("items" to iroNews(d))
            on("GET", "oshi/news/count") -> obj("unread" to iroNews(d).count { it["read"] == null })
            on("POST", "oshi/news/read") -> ok().also { iroNews(d).forEach { d.read += "${it.str("path")}|${it.str("role")}|${it.str("name")}" } }
            on("GET", "me") -> obj("device" to JsonObject(d.settings.mapValues { JsonPrimitive(it.value) }), "oshi" to d.oshi.values.toList())
            on("POST", "me") -> setSetting(d, r.body().without("tz"))
            on("POST", "me/fcm") -> ok().also { d.fcm = r.body().str("token")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "invalid") }
            on("POST", "me/fcm/delete") -> ok().also { d.fcm = null }
            on("POST", "me/delete") -> ok().also {
                iro.remove(iroDev!!.first)
                r.out["Set-Cookie"] = "iro_dev=; Path=/; Max-Age=0"
            }
            else -> throw Fail(404, "not_found")
        })
    }

    // ---- JSON helpers ----

    private fun obj(vararg kv: Pair<String, Any?>): JsonObject =
        JsonObject(kv.mapNotNull { (k, v) -> json(v)?.let { k to it } }.toMap())

    private fun json(v: Any?): JsonElement? = when (v) {
        null -> null
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Collection<*> -> JsonArray(v.mapNotNull(::json))
        else -> error("not JSON: $v")
    }

    private fun ok() = obj("ok" to true)
    private fun arr(key: String): JsonArray = doc[key] as? JsonArray ?: JsonArray(emptyList())
    private fun objs(key: String): List<JsonObject> = arr(key).filterIsInstance<JsonObject>()
    private fun JsonObject.objs(key: String): List<JsonObject> = (this[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toIntOrNull()
    private fun JsonObject.strs(key: String): List<String> = (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
    private fun JsonObject.without(vararg keys: String) = JsonObject(filterKeys { it !in keys })
    private fun csv(v: String?) = v?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun now() = System.currentTimeMillis()

    /** An ISO instant/offset date-time (or a plain date) as epoch ms; null if unreadable. */
    private fun ms(s: String?): Long? = s?.let {
        runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull()
            ?: runCatching { LocalDate.parse(it.take(10)).atStartOfDay(jst).toInstant().toEpochMilli() }.getOrNull()
    }

    /** Sync stamps: epoch ms, or an ISO string; 0 when absent. */
    private fun stamp(e: JsonElement?): Long = (e as? JsonPrimitive)?.takeIf { it !is JsonNull }
        ?.let { it.longOrNull ?: ms(it.content) } ?: 0L

    // ---- vtuber ----

    private val agencies get() = objs("agencies")
    private fun agency(slug: String) = agencies.firstOrNull { it.str("slug") == slug }
    private fun groupsOf(a: JsonObject) = a.objs("groups").flatMap { g -> g.objs("talents").map { g.str("name").orEmpty() to it } }

    private fun agencyList() = obj("items" to agencies.map { a ->
        obj("slug" to a["slug"], "name" to a["name"], "color" to a["color"], "talents" to groupsOf(a).size)
    })

    private fun talentItems() = agencies.flatMap { a ->
        groupsOf(a).map { (g, t) ->
            obj("agency" to a["slug"], "agencyName" to a["name"], "group" to g, "slug" to t["slug"], "name" to t["name"], "reading" to t["reading"])
        }
    }

    // 予定・動画・グッズを事務所（と人）で絞る
    private fun detailLists(slug: String, talent: String?) = arrayOf(
        "videos" to objs("videos").filter { it.str("agency") == slug && (talent == null || (it["talent"] as? JsonObject)?.str("slug") == talent) }
            .sortedByDescending { it.str("published") },
        "schedule" to objs("streams").filter { it.str("agency") == slug && (talent == null || it.str("talent") == "$slug/$talent") }
            .filter { it.str("status") != "ended" && it.str("status") != "canceled" }.sortedBy { ms(it.str("scheduled_start")) },
        "goods" to objs("figures").filter { f -> f.str("talent")?.let { if (talent == null) it.startsWith("$slug/") else it == "$slug/$talent" } == true },
    )

    private fun agencyDetail(slug: String): JsonObject {
        val a = agency(slug) ?: throw Fail(404, "not_found")
        return obj("agency" to a, *detailLists(slug, null))
    }

    private fun talentDetail(slug: String, talent: String): JsonObject {
        val a = agency(slug) ?: throw Fail(404, "not_found")
        val (group, t) = groupsOf(a).firstOrNull { it.second.str("slug") == talent } ?: throw Fail(404, "not_found")
        return obj("agency" to a, "group" to group, "talent" to t, *detailLists(slug, talent))
    }

    // from/to は JST の日付（両端を含む）。talents（所属/人）・agencies のどれかに当たる配信。
    private fun schedule(r: Req): JsonObject {
        val from = runCatching { LocalDate.parse(r.q("from")) }.getOrNull() ?: throw Fail(400, "invalid")
        val to = runCatching { LocalDate.parse(r.q("to")) }.getOrNull() ?: throw Fail(400, "invalid")
        val talents = csv(r.q("talents")).toSet()
        val ags = csv(r.q("agencies")).toSet()
        val known = talentItems().map { "${it.str("agency")}/${it.str("slug")}" }.toSet()
        // 指定した人も事務所もひとつも無ければ 404
        if ((talents.isNotEmpty() || ags.isNotEmpty()) && talents.none { it in known } && ags.none { agency(it) != null }) {
            throw Fail(404, "not_found")
        }
        val items = objs("streams").filter { s ->
            (talents.isEmpty() && ags.isEmpty() || s.str("talent") in talents || s.str("agency") in ags) &&
                ms(s.str("scheduled_start"))?.let { Instant.ofEpochMilli(it).atZone(jst).toLocalDate() }
                    ?.let { it >= from && it <= to } == true
        }.sortedBy { ms(it.str("scheduled_start")) }
        return obj("items" to items)
    }

    // ---- figures / tcg ----

    private fun JsonObject.releaseMonth(): Int? = (this["release"] as? JsonObject)?.let { r ->
        val y = r.int("y") ?: return null
        y * 12 + (r.int("m") ?: return null) - 1
    }

    private fun sortedByRelease(xs: List<JsonObject>) = xs.sortedWith(compareBy(
        { it.releaseMonth() ?: Int.MAX_VALUE }, { (it["release"] as? JsonObject)?.int("d") ?: 99 }))

    private fun figures(type: String) = sortedByRelease(objs("figures").filter { type == "all" || it.str("type") == type })

    // 今月・来月（JST）に出る商品
    private fun figuresSoon(): List<JsonObject> {
        val today = LocalDate.now(jst)
        val m = today.year * 12 + today.monthValue - 1
        return sortedByRelease(objs("figures").filter { it.releaseMonth()?.let { r -> r == m || r == m + 1 } == true })
    }

    private fun tcgOverview(game: String?): JsonObject {
        if (game != null && objs("tcg_games").none { it.str("id") == game }) throw Fail(404, "not_found")
        val cards = objs("tcg_cards").filter { game == null || it.str("game") == game }
        fun diff(c: JsonObject) = c.int("price")?.let { p -> c.int("prev7")?.let { p - it } }
        return obj(
            "top" to cards.sortedByDescending { it.int("price") ?: 0 }.take(10),
            "up" to cards.filter { (diff(it) ?: 0) > 0 }.sortedByDescending { diff(it) }.take(10),
            "down" to cards.filter { (diff(it) ?: 0) < 0 }.sortedBy { diff(it) }.take(10),
        )
    }

    // ---- ASMR ----

    private val works get() = objs("asmr")

    // 推し候補：サークルと声優
    private fun cands(w: JsonObject) = listOfNotNull(w.str("circle")?.let { obj("role" to "circle", "name" to it, "key" to "circle:$it") }) +
        w.strs("creators").map { obj("role" to "cv", "name" to it, "key" to "cv:$it") }

    private fun JsonObject.by(role: String, name: String) = if (role == "circle") str("circle") == name else name in strs("creators")

    private fun asmrRanking(term: String?): JsonObject {
        if (term !in setOf("day", "week", "month")) throw Fail(400, "invalid")
        val ranked = works.mapNotNull { w -> (w["ranks"] as? JsonObject)?.int(term!!)?.let { w to it } }.sortedBy { it.second }
        return obj("items" to ranked.map { (w, rank) ->
            obj("id" to w["id"], "title" to w["title"], "circle" to w["circle"], "creators" to w["creators"], "rank" to rank,
                "releasedOn" to w["releasedOn"], "url" to w["url"], "oshi" to cands(w))
        })
    }

    private fun people(role: String?, q: String?): List<JsonObject> {
        if (role != "cv" && role != "circle") throw Fail(400, "invalid")
        return works.flatMap { w -> if (role == "circle") listOfNotNull(w.str("circle")) else w.strs("creators") }
            .groupingBy { it }.eachCount()
            .filter { (name, _) -> q == null || name.lowercase().contains(q.trim().lowercase()) }
            .entries.sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .map { (name, n) -> obj("name" to name, "n" to n, "key" to "$role:$name", "role" to role) }
    }

    private fun personWorks(role: String, name: String): JsonObject {
        val mine = works.filter { it.by(role, name) }
        if (mine.isEmpty()) throw Fail(404, "not_found")
        return obj("works" to mine.map { JsonObject(it.without("ranks") + ("oshi" to json(cands(it))!!)) })
    }

    // 推しの声優・サークルの新作（first_seen が days 日以内）。oshi に当たったキーを足す。
    private fun asmrNew(r: Req): JsonObject {
        val cvs = csv(r.q("cvs"))
        val circles = csv(r.q("circles"))
        if (cvs.isEmpty() && circles.isEmpty()) throw Fail(400, "invalid")
        val since = now() - (r.q("days")?.toLongOrNull() ?: 30) * 86_400_000L
        val items = works.filter { (ms(it.str("first_seen") ?: it.str("releasedOn")) ?: 0) >= since }
            .sortedByDescending { ms(it.str("first_seen") ?: it.str("releasedOn")) }
            .mapNotNull { w ->
                val hits = w.strs("creators").filter { it in cvs }.map { "cv:$it" } +
                    listOfNotNull(w.str("circle")?.takeIf { it in circles }?.let { "circle:$it" })
                if (hits.isEmpty()) return@mapNotNull null
                obj("id" to w["id"], "title" to w["title"], "circle" to w["circle"], "cv" to w["creators"],
                    "released" to w["releasedOn"], "url" to w["url"], "oshi" to cands(w) + hits.map(::JsonPrimitive))
            }.take(r.q("limit")?.toIntOrNull() ?: 50)
        return obj("items" to items)
    }

    // ---- stats / devices ----

    private val tiers = setOf("kininaru", "yuru", "oshi", "saioshi")
    private val oshiKey = Regex("^(agency|kind|game):[A-Za-z0-9_.-]+$|^talent:[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$|^(cv|circle):.+$")

    private fun stat(b: JsonObject): JsonObject {
        val fine = listOf("id", "gender", "version", "platform").all { b.str(it) != null } &&
            b["prefs"] is JsonArray && b["oshi"] is JsonArray
        if (!fine) throw Fail(400, "invalid")
        stats.add(b)
        return ok()
    }

    private fun register(r: Req, id: String): JsonObject {
        val account = r.bearer()?.let { t -> sessions[t] ?: throw Fail(401, "unauthorized") }
        val b = r.body()
        val oshi = b["oshi"] as? JsonArray
        val fine = !b.str("token").isNullOrBlank() && b.str("platform") != null && b.str("version") != null &&
            oshi != null && oshi.all { o -> o is JsonObject && o.str("key")?.matches(oshiKey) == true && o.str("tier") in tiers }
        if (!fine) throw Fail(400, "invalid")
        devices[id] = Device(b, account)
        return ok()
    }

    // ---- sign-in / account ----

    private val authReady: JsonObject get() = doc["auth_ready"] as? JsonObject ?: obj(
        "app" to obj("google" to true, "apple" to false, "line" to false),
        "web" to obj("google" to true, "apple" to true, "line" to true),
    )
    private fun ready(flow: String, provider: String) = ((authReady[flow] as? JsonObject)?.get(provider) as? JsonPrimitive)?.content == "true"

    private fun accountJson(a: Account) = obj("id" to a.id, "providers" to a.identities.keys.sorted(), "created" to a.created)

    private fun signIn(provider: String, sub: String): Pair<String, Account> {
        val a = accounts.values.firstOrNull { it.identities[provider] == sub }
            ?: Account("acc_" + hex(8), mutableMapOf(provider to sub), Instant.now().toString()).also { accounts[it.id] = it }
        val token = hex(24)
        sessions[token] = a.id
        return token to a
    }

    private fun authed(r: Req): Pair<Account, String> {
        val t = r.bearer() ?: throw Fail(401, "unauthorized")
        return (sessions[t]?.let { accounts[it] } ?: throw Fail(401, "unauthorized")) to t
    }

    private fun idTokenSignIn(b: JsonObject, provider: String): JsonObject {
        if (!ready("app", provider)) throw Fail(503, "not_ready")
        if (b.str("device_id").isNullOrBlank() || (provider == "apple" && b.str("authorization_code").isNullOrBlank())) throw Fail(400, "invalid")
        val payload = b.str("id_token")?.split('.')?.getOrNull(1)?.let {
            runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(it))) as JsonObject }.getOrNull()
        }
        val sub = payload?.str("sub")?.takeIf { it.isNotBlank() } ?: throw Fail(401, "invalid_token")
        val (token, a) = signIn(provider, sub)
        return obj("token" to token, "account" to accountJson(a))
    }

    private fun pkceOk(b: JsonObject) = !b.str("state").isNullOrBlank() && !b.str("code_challenge").isNullOrBlank() &&
        b.str("code_challenge_method") == "S256"

    // IdP の代わりのログインページ：すぐに redirect_uri へ code と state を付けて戻す
    private fun webLogin(r: Req): Reply {
        val redirect = r.q("redirect_uri") ?: throw Fail(400, "bad_request")
        val provider = r.q("provider") ?: ""
        val back = mutableMapOf("state" to r.query["state"].orEmpty())
        val b = JsonObject(r.query.mapValues { JsonPrimitive(it.value) })
        when {
            !pkceOk(b) || r.q("device_id") == null -> back["error"] = "bad_request"
            !ready("web", provider) -> back["error"] = "not_ready"
            else -> back["code"] = hex(16).also {
                codes[it] = Code(provider, r.q("sub") ?: "$provider-user", b.str("code_challenge")!!, now() + 600_000)
            }
        }
        val qs = back.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
        return Reply(302, null, mapOf("Location" to redirect + (if ('?' in redirect) "&" else "?") + qs))
    }

    // code と code_verifier（S256）を確かめる。Bearer 付きは今のアカウントへの連携。
    private fun exchange(r: Req): JsonObject {
        val b = r.body()
        val verifier = b.str("code_verifier")
        if (b.str("code") == null || verifier == null || b.str("device_id").isNullOrBlank()) throw Fail(400, "invalid")
        val linking = r.bearer()?.let { authed(r).first }
        val c = codes.remove(b.str("code")!!)?.takeIf { it.until > now() } ?: throw Fail(400, "invalid_code")
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != c.challenge) throw Fail(400, "bad_request")
        if (linking == null) {
            val (token, a) = signIn(c.provider, c.sub)
            return obj("token" to token, "account" to accountJson(a))
        }
        val owner = accounts.values.firstOrNull { it.identities[c.provider] == c.sub }
        if (owner != null && owner.id != linking.id) throw Fail(409, "identity_in_use")
        val had = linking.identities[c.provider]
        if (had != null && had != c.sub) throw Fail(409, "provider_already_linked")
        linking.identities[c.provider] = c.sub
        return obj("linked" to c.provider, "added" to (had == null), "account" to accountJson(linking))
    }

    // 連携の開始：ブラウザで開く URL（アプリは https しか受けない。ブラウザの代役は http で開く）
    private fun linkStart(r: Req): JsonObject {
        val a = authed(r).first
        val b = r.body()
        val provider = b.str("provider") ?: throw Fail(400, "invalid")
        if (!pkceOk(b) || b.str("redirect_uri") == null || b.str("device_id") == null) throw Fail(400, "invalid")
        if (!ready("web", provider)) throw Fail(503, "not_ready")
        if (provider in a.identities) throw Fail(409, "provider_already_linked")
        val qs = listOf("provider", "platform", "state", "code_challenge", "code_challenge_method", "device_id", "redirect_uri")
            .mapNotNull { k -> b.str(k)?.let { "$k=${URLEncoder.encode(it, Charsets.UTF_8)}" } }.joinToString("&")
        return obj("url" to base.replaceFirst("http://", "https://") + "/auth/login?" + qs)
    }

    private fun unlink(r: Req, provider: String): JsonObject {
        val a = authed(r).first
        if (provider !in a.identities) throw Fail(404, "not_linked")
        if (a.identities.size == 1) throw Fail(409, "last_identity")
        a.identities.remove(provider)
        return obj("account" to accountJson(a))
    }

    private fun deleteAccount(a: Account): JsonObject {
        accounts.remove(a.id)
        synced.remove(a.id)
        sessions.entries.removeIf { it.value == a.id }
        return ok()
    }

    // ---- account sync ----

    private fun syncDoc(id: String) = synced[id] ?: obj("oshi" to emptyList<JsonObject>())

    // 推しはキーごと・prefs は丸ごと、updated_at の新しいほうを残す
    private fun putSync(id: String, patch: JsonObject): JsonObject {
        val old = syncDoc(id)
        val oshi = patch["oshi"]
        if (oshi != null && (oshi !is JsonArray || oshi.any { (it as? JsonObject)?.str("key") == null })) throw Fail(400, "invalid")
        val items = LinkedHashMap<String, JsonObject>()
        old.objs("oshi").forEach { items[it.str("key")!!] = it }
        oshi?.filterIsInstance<JsonObject>()?.forEach {
            val key = it.str("key")!!
            if (stamp(it["updated_at"]) > stamp(items[key]?.get("updated_at"))) items[key] = it
        }
        val prefs = patch["prefs"] as? JsonObject
        val oldPrefs = old["prefs"] as? JsonObject
        val newPrefs = if (prefs != null && stamp(prefs["updated_at"]) > stamp(oldPrefs?.get("updated_at"))) prefs else oldPrefs
        return obj("oshi" to items.values.toList(), "prefs" to newPrefs).also { synced[id] = it }
    }

    // ---- 色萌え origin ----

    private val iroData get() = doc["iro"] as? JsonObject ?: JsonObject(emptyMap())
    private val iroWorks get() = iroData.objs("works")
    private val iroCats get() = iroData.objs("cats")

    private fun card(w: JsonObject): JsonObject {
        val cat = w.str("cat").orEmpty()
        return JsonObject(w.without("section", "genres", "sale", "people") +
            ("oshi" to json(w.objs("people").map { p -> listOf(cat, p.str("role").orEmpty(), p.str("name").orEmpty()) })!!))
    }

    private fun sortedCards(ws: List<JsonObject>) =
        ws.sortedWith(compareBy<JsonObject> { it.int("rank") ?: Int.MAX_VALUE }.thenByDescending { it.str("date") }).map(::card)

    // 端末 cookie（iro_dev）：無い・知らない値なら新しく発行する
    private fun iroDevice(r: Req): Pair<String, IroDevice> {
        val id = r.ex.requestHeaders["Cookie"].orEmpty()
            .firstNotNullOfOrNull { Regex("(?:^|;\\s*)iro_dev=([0-9a-f]{32})").find(it)?.groupValues?.get(1) }
        id?.let { iro[it] }?.let { return id to it }
        val fresh = hex(16)
        r.out["Set-Cookie"] = "iro_dev=$fresh; Path=/; HttpOnly"
        return fresh to IroDevice().also { iro[fresh] = it }
    }

    private fun iroNews(d: IroDevice) = iroWorks.sortedByDescending { it.str("date") }.flatMap { w ->
        val path = "/work/${w.str("cat")}/${w.str("id")}"
        w.objs("people").mapNotNull { p ->
            val key = "${p.str("role")}|${p.str("name")}"
            val level = d.oshi[key]?.str("level") ?: return@mapNotNull null
            obj("work" to "${w.str("cat")}/${w.str("id")}", "role" to p["role"], "name" to p["name"], "level" to level,
                "title" to w["title"], "path" to path, "read" to ("$path|$key" in d.read).takeIf { it })
        }
    }

    private fun iroHome() = obj(
        "cats" to iroCats.map { obj("key" to it["key"], "name" to it["name"]) },
        "sale" to iroData["sale"],
        "sections" to iroCats.map { c ->
            obj("cat" to c["key"], "title" to c["name"], "items" to sortedCards(iroWorks.filter { it.str("cat") == c.str("key") }))
        },
    )

    private fun iroCat(key: String): JsonObject {
        val c = iroCats.firstOrNull { it.str("key") == key } ?: throw Fail(404, "not_found")
        return obj("name" to c["name"], "sale" to c["sale"], "url" to c["url"], "sections" to iroWorks.filter { it.str("cat") == key }
            .groupBy { it.str("section") ?: "新着" }.map { (t, ws) -> obj("title" to t, "items" to sortedCards(ws)) })
    }

    private fun iroWork(cat: String, id: String): JsonObject {
        val w = iroWorks.firstOrNull { it.str("cat") == cat && it.str("id") == id } ?: throw Fail(404, "not_found")
        return JsonObject(card(w) + obj("genres" to w["genres"], "sale" to w["sale"], "people" to w["people"]))
    }

    private fun setOshi(d: IroDevice, b: JsonObject): JsonObject {
        val (role, name, level) = listOf("role", "name", "level").map { b.str(it)?.takeIf(String::isNotBlank) }
        if (role == null || name == null || level !in tiers) throw Fail(400, "invalid")
        d.oshi["$role|$name"] = obj("cat" to b.str("cat").orEmpty(), "role" to role, "name" to name, "level" to level)
        return ok()
    }

    // 設定は 1 回に 1 項目（show / urgent / yuru_freq / push）
    private fun setSetting(d: IroDevice, b: JsonObject): JsonObject {
        val (k, v) = b.entries.singleOrNull() ?: throw Fail(400, "invalid")
        val value = (v as? JsonPrimitive)?.content
        if (k !in d.settings || value.isNullOrBlank()) throw Fail(400, "invalid")
        d.settings[k] = value
        return ok()
    }
}
