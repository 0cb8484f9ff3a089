package pro.s3810.akibak.demo

import io.ktor.http.Url
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import pro.s3810.akibak.data.Mark
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.platform.DeviceCal
import pro.s3810.akibak.platform.DeviceCalendar
import pro.s3810.akibak.platform.DeviceEvent

// Sample content for the demo mode, read from the bundled DEMO_DATA_JSON and
// served through the same shapes the real API returns.

object DemoData {
    /**
     * The first access to any member that reads `root` triggers the parse. Parse errors propagate
     * from this point, and a top-level value that is not an object fails the cast.
     */
    private val root: JsonObject by lazy {
        Json.parseToJsonElement(DEMO_DATA_JSON) as JsonObject
    }

    // Selectable oshi: every agency plus the fixed cosplay and TCG entries.
    val choices: List<Oshi> by lazy {
        // Agencies come first and the three fixed entries are appended after them. A missing slug
        // still yields a key, because the template renders null as "null". A missing name becomes
        // "", and a bad or absent colour falls back to the default in `color`.
        agencies.map { a ->
            Oshi("agency:${a["slug"].s()}", a["name"].s() ?: "", color(a["color"].s()))
        } + listOf(
            Oshi("kind:cosplay", "コスプレ", 0xFFEE5C97L),
            Oshi("game:hoshikuzu", "ほしくずタクティクス", 0xFFE89B1CL),
            Oshi("game:nebula", "ネビュラ・クラウン", 0xFFE8B400L),
        )
    }

    // --- the calendar sample: my Calendar = phone calendar --------
    // Entries come from `my.phoneCalendar`; a missing time means 09:00 Tokyo
    // time, and every entry lasts one hour.
    val calendar: DeviceCalendar =
        object : DeviceCalendar {
            // Access is always granted, and there is a single calendar whose id matches the one
            // each DeviceEvent carries.
            override fun hasAccess() = true
            override fun calendars() = listOf(DeviceCal("demo", "個人", ""))
            // `ids` is not consulted. An event is kept when it overlaps the window: it must start
            // before `toEpoch` and end after `fromEpoch`. An entry running 10:00–11:00 is
            // therefore excluded from a window that starts exactly at 11:00.
            override fun events(
                fromEpoch: Long,
                toEpoch: Long,
                ids: Set<String>,
            ): List<DeviceEvent> =
                root.o("my")?.get("phoneCalendar").objs().mapNotNull { e ->
                    val date = e["date"].s()
                    // Single-digit hours are padded, so "9:30" becomes "09:30". A five-character
                    // time is left unchanged.
                    val time = e["time"].s()?.padStart(5, '0') ?: "09:00"
                    // A missing date produces text starting "nullT", which fails to parse. That
                    // entry is dropped by returning null, just like a malformed time.
                    val start = runCatching {
                        LocalDateTime.parse("${date}T$time")
                            .toInstant(TimeZone.of("Asia/Tokyo")).epochSeconds
                    }.getOrNull() ?: return@mapNotNull null
                    // The end is always one hour after the start, and the event is never all-day.
                    DeviceEvent(e["title"].s() ?: "", start, start + 3600, false, "demo")
                }.filter { it.startEpoch < toEpoch && it.endEpoch > fromEpoch }
        }

    // Category tabs served with /v1/moe/events.
    private val CATEGORIES = listOf(
        "maid" to "メイド喫茶・コンカフェ", "pc" to "PC・家電のお店", "hobby" to "ホビー・TCG",
        "anime" to "アニメ・コラボ", "live" to "ライブ・展示", "town" to "街のイベント",
    )

    // TCG game display name -> (game id, short name).
    private val gameIds = mapOf(
        "ほしくずタクティクス" to ("hoshikuzu" to "ほしくず"),
        "ネビュラ・クラウン" to ("nebula" to "ネビュラ"),
    )

    // --- helpers ---------------------------------------------------
    private val agencies get() = root["agencies"].objs()
    /**
     * `agencies` and `talents` are getters, so each use walks `root` again.
     */
    private val talents get() = root["talents"].objs()
    /**
     * Yields content only for string primitives. Numbers, booleans and JsonNull all give null.
     */
    private fun JsonElement?.s(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * Only non-string primitives are read, so the string "5" gives null. JsonNull also gives null,
     * because "null" is not an int.
     */
    private fun JsonElement?.i(): Int? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
    /**
     * Uses strict parsing, so only the literals true and false count. A quoted "true" is a string
     * and gives null.
     */
    private fun JsonElement?.b(): Boolean? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toBooleanStrictOrNull()
    /**
     * A non-array gives an empty list. Non-object elements inside the array are skipped.
     */
    private fun JsonElement?.objs(): List<JsonObject> = (this as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
    private fun JsonElement?.strs(): List<String> = (this as? JsonArray)?.mapNotNull { it.s() } ?: emptyList()
    private fun JsonObject.o(k: String) = this[k] as? JsonObject
    /**
     * Returns a new object and leaves the receiver unchanged.
     */
    private fun JsonObject.without(vararg keys: String) = JsonObject(filterKeys { it !in keys })
    private fun strings(xs: List<String>) = JsonArray(xs.map(::JsonPrimitive))
    /**
     * Linear scan; the first talent with the slug wins. Returns null when the slug is unknown or
     * the talent has no agency.
     */
    private fun agencyOfTalent(slug: String) = talents.firstOrNull { it["slug"].s() == slug }?.get("agency").s()
    private fun talentNamesOf(agency: String) = talents.filter { it["agency"].s() == agency }.mapNotNull { it["name"].s() }
    /**
     * Accepts exactly six hex digits, with an optional leading '#'. It ORs in a full alpha byte,
     * so "#12AB34" becomes 0xFF12AB34. Three- or eight-digit forms, non-hex text and null all fall
     * back to the default.
     */
    private fun color(hex: String?) = (hex?.removePrefix("#")?.takeIf { it.length == 6 }
        ?.toLongOrNull(16)?.let { it or 0xFF000000L }) ?: 0xFFEE5C97L

    // Maps the sample data's cosplay and TCG keys onto the app's oshi keys,
    // with a fixed display name where one applies.
    private fun appKey(key: String): Pair<String, String?> = when {
        // Order matters here. The nebula-crown key must be tested before the generic "tcg:"
        // prefix, so that every other "tcg:" key maps to hoshikuzu.
        key == "genre:cosplay" -> "kind:cosplay" to null
        key == "tcg:nebula-crown" -> "game:nebula" to "ネビュラ・クラウン"
        key.startsWith("tcg:") -> "game:hoshikuzu" to "ほしくずタクティクス"
        else -> key to null
    }

    /**
     * Builds the demo preference set: the sample `oshi` entries (tier "top" ->
     * Saioshi, "oshi" -> Oshi, "yuru" -> Yuru, otherwise Kininaru), the `my.go` /
     * `my.kini` marks and the deadlines marked as applied for, keeping only the
     * push, endpoint and stats ids from [base].
     */
    fun prefs(base: Prefs): Prefs {
        // Entries without a key are skipped. The later `distinctBy` keeps the first entry per app
        // key, so two "tcg:" entries that both map to hoshikuzu collapse into one with the first
        // entry's tier.
        val oshis = root["oshi"].objs().mapNotNull { o ->
            val key = o["key"].s() ?: return@mapNotNull null
            val (k, aliasName) = appKey(key)
            val tier = when (o["tier"].s()) {
                "top" -> Tier.Saioshi; "oshi" -> Tier.Oshi; "yuru" -> Tier.Yuru; else -> Tier.Kininaru
            }
            // A fixed name from `appKey` overrides the sample name.
            Oshi(k, aliasName ?: o["name"].s() ?: "", color(o["color"].s()), tier)
        }.distinctBy { it.key }
        val my = root.o("my")
        // Map `+` lets the right side win, so an id listed in both `go` and `kini` ends up as
        // Kini.
        val marks = my?.get("go").strs().associateWith { Mark.Go } +
            my?.get("kini").strs().associateWith { Mark.Kini }
        // Each applied deadline is resolved by its event id, then by its date inside that event.
        // This gives the label used in the key.
        val events = root["events"].objs()
        // "eventId|label|date" of each deadline the sample user applied for
        val dones = root["deadlines"].objs().filter { it["status"].s() == "応募した" }.mapNotNull { d ->
            val ev = events.firstOrNull { it["id"].s() == d["event"].s() } ?: return@mapNotNull null
            // Only the first deadline with a matching date is used. A deadline with no match in
            // its event is dropped.
            val dl = ev["deadlines"].objs().firstOrNull { it["date"].s() == d["date"].s() } ?: return@mapNotNull null
            "${ev["id"].s()}|${dl["label"].s()}|${dl["date"].s()}"
        }.toSet()
        val regions = listOf("13")
        // All other fields of `base` are discarded. The result starts from Prefs defaults, with
        // tutorial done, calendar import on, online events included and demo on.
        return Prefs(
            tutorialDone = true, marks = marks, oshi = oshis, regions = regions, calendarImport = true,
            pushId = base.pushId, pushIdDev0 = base.pushIdDev0, includeOnline = true, endpoint = base.endpoint,
            statsId = base.statsId, deadlineDone = dones, demo = true,
        )
    }


    // --- demo API responder ------------------------------------------
    //
    // Answers GET requests under /v1/ from the bundled data. Other methods get
    // 503; unknown paths and missing ids get 404.
    fun respond(method: String, url: Url): Pair<Int, String> {
        // Every non-GET method receives the same body as a miss, but with 503.
        if (method != "GET") return 503 to """{"error":"demo"}"""
        // Leading empty segments are skipped, so the first real segment is the one compared with
        // "v1".
        val seg = url.segments.dropWhile { it.isEmpty() }
        if (seg.firstOrNull() != "v1") return 404 to """{"error":"demo"}"""
        // Routes compare whole lists, so an extra trailing segment matches nothing and ends in
        // 404.
        val path = seg.drop(1)
        val q = url.parameters
        val body: JsonElement? = when {
            // Map `+` overwrites existing keys. `moe_page` defaults to true when it is absent or
            // not a boolean, and `og_image` is always null.
            path == listOf("moe", "events") -> JsonObject(mapOf(
                "items" to JsonArray(root["events"].objs().map { e ->
                    JsonObject(e + mapOf("moe_page" to JsonPrimitive(e["moe_page"].b() ?: true), "og_image" to JsonNull))
                }),
                "categories" to JsonArray(CATEGORIES.map { (key, label) -> buildJsonObject { put("key", key); put("label", label) } }),
            ))
            // Exact three-segment matches never collide with the size-4 and size-5 branches below.
            path == listOf("moe", "vtuber", "agencies") -> agencyList()
            // A fourth segment is an agency slug. A fifth makes the fourth the agency and the
            // fifth the talent.
            path.size == 4 && path.take(3) == listOf("moe", "vtuber", "agencies") ->
                agencyDetail(path[3])
            path.size == 5 && path.take(3) == listOf("moe", "vtuber", "agencies") ->
                talentDetail(path[3], path[4])
            // Talents are returned exactly as stored, with no reshaping.
            path == listOf("moe", "vtuber", "talents") -> obj("items", JsonArray(talents))
            // Query values go through as raw strings. Absent ones are null and disable that
            // filter.
            path == listOf("moe", "vtuber", "schedule") ->
                obj("items", JsonArray(schedule(q["talents"], q["agencies"], q["from"], q["to"])))
            // Keeps a figure if it is marked preorder or its release falls on or after the
            // `isSoon` threshold.
            path == listOf("moe", "figures-soon") -> obj("items", JsonArray(figures().filter {
                it["preorder"].b() == true || it.isSoon()
            }))
            path == listOf("moe", "figures") -> obj("items", JsonArray(figuresOf(q["type"])))
            path == listOf("moe", "tcg", "games") -> obj("games", JsonArray(games()))
            path == listOf("moe", "tcg", "overview") -> tcg(q["game"])
            // `first_seen` is stripped only in the ranking. `personWorks` keeps it.
            path == listOf("moe", "asmr", "ranking") -> obj("items", JsonArray(works().map { it.without("first_seen") }))
            // `path[3]` is the role ("circle" or anything else, treated as CV) and `path[4]` is
            // the name.
            path.size == 5 && path.take(3) == listOf("moe", "asmr", "people") ->
                personWorks(path[3], path[4])
            // Role defaults to cv here without any text filter, while `/moe/people` also applies
            // `q`.
            path == listOf("moe", "asmr", "people") -> obj("items", JsonArray(people(q["role"] ?: "cv", null)))
            path == listOf("moe", "people") -> obj("items", JsonArray(people(q["role"] ?: "cv", q["q"])))
            path == listOf("moe", "asmr", "new") -> asmrNew(q["cvs"], q["circles"])
            // Lists every CV and every circle, each with its work count.
            path == listOf("oshi", "catalog") -> buildJsonObject {
                put("asmr", buildJsonObject {
                    put("cv", JsonArray(people("cv", null))); put("circle", JsonArray(people("circle", null)))
                })
            }
            // no cosplay works in the demo: an empty list rather than a 404
            path == listOf("moe", "cosplay-works") -> obj("items", JsonArray(emptyList()))
            // news items without their starts_at/ends_at window
            path == listOf("news") -> obj("items", JsonArray(
                root.o("news")?.get("items").objs().map { it.without("starts_at", "ends_at") }
            ))
            else -> null
        }
        // A null body covers both unknown routes and detail lookups that missed.
        return if (body == null) 404 to """{"error":"demo"}""" else 200 to body.toString()
    }

    /**
     * Wraps a single value under one key, the shape most list endpoints share.
     */
    private fun obj(k: String, v: JsonElement) = buildJsonObject { put(k, v) }

    /**
     * Splits on '-' and drops non-numeric parts before counting. "12-5" gives y 12, m 5 and d
     * null, with a label carrying no day part; "x-12-5" gives the same result.
     */
    private fun release(r: String?): JsonObject? {
        if (r == null) return null
        val nums = r.split('-').mapNotNull { it.toIntOrNull() }
        if (nums.size < 2) return null
        val (y, m) = nums[0] to nums[1]
        val d = nums.getOrNull(2)
        return buildJsonObject {
            put("y", y); put("m", m); put("d", d)
            put("label", y.toString() + "年" + m + "月" + (if (d != null) "${d}日" else ""))
        }
    }

    /**
     * Every product gets a "demo:" id prefix, empty images and offers, and available true. It
     * counts as preorder when status contains one fixed marker or equals another.
     */
    private fun product(f: JsonObject): JsonObject {
        val status = f["status"].s() ?: ""
        return buildJsonObject {
            put("id", "demo:" + f["id"].s()); put("shop", f["shop"] ?: JsonNull); put("name", f["name"] ?: JsonNull)
            put("price", f["price"] ?: JsonNull); put("images", JsonArray(emptyList()))
            put("available", true); put("preorder", status.contains("予約") || status == "受注")
            // `release` is left out entirely when the text has fewer than two numbers.
            release(f["release"].s())?.let { r -> put("release", r) }
            put("offers", JsonArray(emptyList()))
        }
    }

    /**
     * Compares "y-mm" text against a fixed year-month. Padding the month makes "9" into "09", so
     * it sorts below "10". This ordering holds only for four-digit years.
     */
    private fun JsonObject.isSoon(): Boolean {
        val r = this["release"] as? JsonObject ?: return false
        // `r["m"].toString()` renders the JSON number without quotes, because `release` stores
        // numbers.
        return "${r["y"]}-${r["m"].toString().padStart(2, '0')}" >= "2026-10"
    }

    private fun figures() = root["figures"].objs().map { product(it) }

    /**
     * "gacha" always yields nothing. "prize" matches by status or by name. "scale" and "deformed"
     * match by name only. Any other value, or null, returns every figure.
     */
    private fun figuresOf(type: String?): List<JsonObject> {
        val all = root["figures"].objs()
        val f = when (type) {
            "gacha" -> emptyList()
            "prize" -> all.filter { it["status"].s() == "プライズ" || (it["name"].s() ?: "").contains("プライズ") }
            "scale" -> all.filter { (it["name"].s() ?: "").contains("スケール") }
            "deformed" -> all.filter { (it["name"].s() ?: "").contains("デフォルメ") }
            else -> all
        }
        return f.map { product(it) }
    }

    /**
     * Only goods with no `genre` key take part, since an explicit JsonNull would not equal Kotlin
     * null. All figures are added to them. The predicate receives the talent slug (possibly null)
     * and the name.
     */
    private fun goodsOf(match: (talent: String?, name: String) -> Boolean): List<JsonObject> =
        (root["goods"].objs().filter { it["genre"] == null } +
            root["figures"].objs()).filter { match(it["talent"].s(), it["name"].s() ?: "") }.map { product(it) }

    // --- TCG (/v1/moe/tcg/*) ------------------------------------------
    private fun games(): List<JsonObject> = root.o("tcg")?.get("games").strs().mapNotNull { name ->
        val (id, short) = gameIds[name] ?: return@mapNotNull null
        buildJsonObject { put("id", id); put("name", name); put("short", short) }
    }

    /**
     * `up` and `down` are always empty. `updated` comes from the `tcg.date` value, or null.
     */
    private fun tcg(game: String?): JsonObject {
        val t = root.o("tcg")
        // `i` is the position in the full prices list, counting skipped rows as well. Ids and
        // `cid` therefore stay the same whichever game filter is applied.
        val top = t?.get("prices").objs().mapIndexedNotNull { i, p ->
            val id = gameIds[p["game"].s()]?.first ?: return@mapIndexedNotNull null
            if (game != null && id != game) return@mapIndexedNotNull null
            // card names carry the rarity in full-width parentheses
            val card = p["card"].s() ?: ""
            val price = p["price"].i()
            buildJsonObject {
                put("id", "demo:$id:$i"); put("game", id); put("set", "demo"); put("cid", i.toString())
                // "X（R）" gives name X and rarity R. A card without '（' keeps its whole text as
                // name and gets rarity "".
                put("name", card.substringBefore('（'))
                put("rarity", card.substringAfter('（', "").removeSuffix("）"))
                put("price", price)
                // Worked example: price 1200 with diff 200 gives prev7 1000. A missing diff counts
                // as 0, and a missing price makes prev7 null.
                put("prev7", price?.let { it - (p["diff"].i() ?: 0) })
                put("updated", t?.get("date") ?: JsonNull)
            }
        }
        return buildJsonObject {
            put("top", JsonArray(top))
            putJsonArray("up") {}
            putJsonArray("down") {}
        }
    }

    // --- official agency / talent API shapes (/v1/moe/vtuber/*) ----
    // agencyDetail/talentDetail return null when an id misses, which
    // respond() answers with a 404.
    private fun agencyApi(a: JsonObject) = buildJsonObject {
        // Absent fields are written as explicit nulls, not left out.
        put("slug", a["slug"] ?: JsonNull); put("name", a["name"] ?: JsonNull)
        put("desc", a["desc"] ?: JsonNull); put("color", a["color"] ?: JsonNull)
        put("groups", JsonArray(a["groups"].objs().map { g ->
            buildJsonObject {
                put("name", g["name"] ?: JsonNull)
                // Talents inside groups never carry `profile`.
                put("talents", JsonArray(g["talents"].objs().map { it.without("profile") }))
            }
        }))
    }

    private fun agencyList() = obj("items", JsonArray(agencies.map { a ->
        buildJsonObject {
            put("slug", a["slug"] ?: JsonNull); put("name", a["name"] ?: JsonNull); put("color", a["color"] ?: JsonNull)
            // Counts talents across all groups of the agency, not entries in `talents`.
            put("talents", a["groups"].objs().sumOf { it["talents"].objs().size })
        }
    }))

    /**
     * Goods match when the item's talent belongs to this agency, or when its name starts with any
     * of the agency's talent names.
     */
    private fun agencyDetail(slug: String) = agencies.firstOrNull { it["slug"].s() == slug }?.let { a ->
        val names = talentNamesOf(slug)
        buildJsonObject {
            put("agency", agencyApi(a))
            // Videos select by the talent's agency as looked up in `talents`, not by agency
            // groups.
            put("videos", JsonArray(videos { agencyOfTalent(it) == slug }))
            put("schedule", JsonArray(schedule(null, slug, null, null)))
            put("goods", JsonArray(goodsOf { t, n -> agencyOfTalent(t ?: "") == slug || names.any { n.startsWith(it) } }))
        }
    }

    /**
     * Each step returns null on a miss (agency, group, then talent), and `respond` turns that into
     * 404.
     */
    private fun talentDetail(agency: String, talent: String): JsonObject? {
        val a = agencies.firstOrNull { it["slug"].s() == agency } ?: return null
        val group = a["groups"].objs().firstOrNull { g ->
            g["talents"].objs().any { it["slug"].s() == talent }
        } ?: return null
        val t = group["talents"].objs().firstOrNull { it["slug"].s() == talent } ?: return null
        val name = t["name"].s() ?: ""
        return buildJsonObject {
            put("agency", agencyApi(a)); put("group", group["name"] ?: JsonNull)
            put("talent", t.without("profile"))
            put("videos", JsonArray(videos { it == talent }))
            // Uses the same "agency/slug" form that `schedule` expects in its talent filter.
            put("schedule", JsonArray(schedule("$agency/$talent", null, null, null)))
            // Matches goods by talent slug first, then by name prefix.
            put("goods", JsonArray(goodsOf { ty, n -> if (ty == talent) true else n.startsWith(name) }))
        }
    }

    // --- vtuber schedule (/v1/moe/vtuber/schedule) -----------------
    private fun schedule(talentsQ: String?, agenciesQ: String?, from: String?, to: String?): List<JsonObject> {
        // Both filters are comma lists with blank items dropped. Talents are given as
        // "agency/slug", agencies as bare slugs.
        val want = talentsQ?.split(',')?.filter { it.isNotBlank() }?.toSet()
        val byAgency = agenciesQ?.split(',')?.filter { it.isNotBlank() }?.toSet()
        return root["schedule"].objs().mapNotNull { item ->
            val talent = item.o("talent") ?: return@mapNotNull null
            val tslug = talent["slug"].s() ?: return@mapNotNull null
            // The agency comes from `talents`, so items whose talent is missing there are dropped.
            val agency = agencyOfTalent(tslug) ?: return@mapNotNull null
            val published = item["published"].s() ?: return@mapNotNull null
            // The first ten characters of `published` are compared as text with `from` and `to`.
            // Both bounds are inclusive.
            val day = published.take(10)
            // `&&` binds tighter than `||`. With no filters everything passes; otherwise the two
            // filters are unioned. talents=a/x with agencies=b returns a/x's items plus all of
            // b's.
            val hit = want == null && byAgency == null || "$agency/$tslug" in (want ?: emptySet()) || agency in (byAgency ?: emptySet())
            if (!hit || from?.let({ day < it }) == true || to?.let({ day > it }) == true) return@mapNotNull null
            // Live items gain `actual_start` and status live; all others are upcoming. `kind` is
            // always live.
            val live = item["live"].b() == true
            buildJsonObject {
                put("id", item["id"] ?: JsonNull); put("agency", agency); put("talent", "$agency/$tslug")
                put("talent_name", talent["name"] ?: JsonNull); put("title", item["title"] ?: JsonNull)
                put("url", item["url"] ?: JsonNull)
                put("scheduled_start", published)
                if (live) put("actual_start", published)
                put("status", if (live) "live" else "upcoming"); put("kind", "live")
            }
        }
    }

    /**
     * Only items flagged live become videos, with the flag removed.
     */
    private fun videos(match: (talentSlug: String) -> Boolean): List<JsonObject> =
        root["schedule"].objs().filter {
            val s = it.o("talent")?.get("slug").s()
            s != null && match(s) && it["live"].b() == true
        }.map { it.without("live") }

    // --- doujin ASMR (/v1/moe/asmr/*) ----------------------------------
    private fun cands(circle: String?, cvs: List<String>) = buildJsonArray {
        // The circle candidate comes first, followed by one candidate per CV in order.
        if (circle != null) add(buildJsonObject { put("role", "circle"); put("name", circle); put("key", "circle:$circle") })
        for (cv in cvs) add(buildJsonObject { put("role", "cv"); put("name", cv); put("key", "cv:$cv") })
    }

    private fun works(): List<JsonObject> = root["asmr"].objs().map { w ->
        val cv = w["cv"].strs()
        buildJsonObject {
            // The id is built from the rank, so a missing rank renders as "demo-asmr-null".
            put("id", "demo-asmr-" + w["rank"].i())
            put("title", w["title"] ?: JsonNull); put("circle", w["circle"] ?: JsonNull)
            put("creators", strings(cv))
            put("rank", w["rank"] ?: JsonNull)
            put("releasedOn", w["released"] ?: JsonNull)
            // `first_seen` mirrors the release value.
            put("first_seen", w["released"] ?: JsonNull)
            put("oshi", cands(w["circle"].s(), cv))
        }
    }

    /**
     * Circles match on the `circle` field; any other role searches `creators`.
     */
    private fun JsonObject.byPerson(role: String, name: String) =
        if (role == "circle") this["circle"].s() == name else this["creators"].strs().contains(name)

    private fun personWorks(role: String, name: String) =
        obj("works", JsonArray(works().filter { it.byPerson(role, name) }))

    // Circles or CVs with their work counts, optionally narrowed by a
    // case-insensitive substring query.
    private fun people(role: String, q: String?): List<JsonObject> =
        works().flatMap { w -> if (role == "circle") listOfNotNull(w["circle"].s()) else w["creators"].strs() }
            .groupingBy { it }.eachCount()
            .filter { (name, _) -> q.isNullOrBlank() || name.lowercase().contains(q.trim().lowercase()) }
            .map { (name, n) ->
                buildJsonObject { put("name", name); put("n", n); put("key", "$role:$name"); put("role", role) }
            }

    // Works by any of the followed CVs or circles, in the new-release shape
    // with the matching oshi keys appended to `oshi`.
    private fun asmrNew(cvsQ: String?, circlesQ: String?): JsonObject {
        // Both lists are raw comma splits, so names must match exactly.
        val cvs = cvsQ?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
        val circles = circlesQ?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
        return obj("items", JsonArray(works().mapNotNull { w ->
            val hits = w["creators"].strs().filter { it in cvs }.map { "cv:$it" } +
                listOfNotNull(w["circle"].s()?.takeIf { it in circles }?.let { "circle:$it" })
            // Works with no followed CV or circle are dropped. Hits list CVs first, then the
            // circle.
            if (hits.isEmpty()) return@mapNotNull null
            // `creators` and `oshi` are always set by `works`, so the `!!` and the cast hold. The
            // output renames `creators` to `cv` and `releasedOn` to `released`, and it keeps
            // `first_seen`.
            JsonObject(w.without("creators", "releasedOn", "oshi") + mapOf(
                "cv" to w["creators"]!!,
                "released" to (w["releasedOn"] ?: JsonNull),
                "oshi" to JsonArray(w["oshi"] as JsonArray + hits.map { JsonPrimitive(it) }),
            ))
        }))
    }
}
