package pro.s3810.akibak.data

import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

// 推しキーの形式: agency:/kind:/game:<id>、talent:<所属>/<人名>、asmr:<サークル>/<人名>
private val OSHI_KEY = Regex("^(agency|kind|game):[A-Za-z0-9_.-]+$|^talent:[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+$")
private val NOT_PEOPLE = setOf("なし", "不明", "-", "―", "その他")

/** ログインプロバイダの表示用ラベル。 */
fun providerLabel(p: String): String = when (p) {
    "google" -> "Google"
    "line" -> "LINE"
    "apple" -> "Apple"
    else -> p
}

fun isAppOshiKey(key: String): Boolean {
    if (OSHI_KEY.matches(key)) return true
    // Keys that fail the pattern are accepted only in asmr form, with checks on the person part.
    val p = asmrOf(key) ?: return false
    val h = p.second
    if (!(h.length in 1..60 && h == cleanPersonName(h))) return false // 長すぎ・要 cleanup は人ではない
    // 制御文字・区切り文字・置換文字を含む名前は弾く
    return h.none { it.code < 0x20 || it.code in 0x7F..0x9F || it == ',' || it == '|' || it == '\uFFFD' } &&
        h !in NOT_PEOPLE
}

/** 同期で送る Tier の文字列表現 */
val Tier.wire: String get() = when (this) {
    Tier.Kininaru -> "kininaru"
    Tier.Yuru -> "yuru"
    Tier.Oshi -> "oshi"
    Tier.Saioshi -> "saioshi"
}

internal fun tierOf(s: String?): Tier? = Tier.entries.firstOrNull { it.wire == s }

// 推しキーの既定色（候補 → asmr サークル → talent の所属法人 → 既定）
internal fun defaultColorOf(key: String): Long {
    OSHI_CHOICES.firstOrNull { it.key == key }?.let { return it.color }
    val p = asmrOf(key)
    if (p != null) return asmrDefaultColor(p.first)
    val tp = talentOf(key)
    if (tp != null) OSHI_CHOICES.firstOrNull { it.key == "agency:${tp.first}" }?.let { return it.color }
    return 0xFFEE5C97L
}

/** 色（0xAARRGGBB）。24 ビット値と #RRGGBB は不透明にする */
internal fun colorOf(e: JsonElement): Long? {
    val p = e as? JsonPrimitive ?: return null
    if (p is JsonNull) return null
    val n = p.longOrNull?.takeIf { it in 0..0xFFFFFFFFL }
    // Values up to 0xFFFFFF get full alpha, so 0x123456 becomes 0xFF123456. Larger values keep
    // their own alpha.
    if (n != null) return if (n <= 0xFFFFFFL) (n or 0xFF000000L) else n
    // Exactly six hex digits are required, with an optional '#'. For example, "#FF0000" becomes
    // 0xFFFF0000.
    return p.content.removePrefix("#").takeIf { it.length == 6 }?.toLongOrNull(16)
        ?.let { (it or 0xFF000000L) }
}

internal fun JsonElement.str(): String? {
    val p = this as? JsonPrimitive ?: return null
    return if (p is JsonNull) null else p.contentOrNull
}

/** 同期時刻：epoch ms または ISO datetime 文字列。不明は 0 */
internal fun JsonElement.stampMs(): Long {
    val p = this as? JsonPrimitive ?: return 0L
    if (p is JsonNull) return 0L
    // Numbers are taken as epoch ms directly. Strings are parsed as ISO instants, and anything
    // unparsable gives 0.
    p.longOrNull?.let { return it }
    return runCatching { Instant.parse(p.content).toEpochMilliseconds() }.getOrDefault(0L)
}

private fun JsonObject.remoteBool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

/**
 * Ints outside 0..4095 are ignored, so the current value stays.
 */
private fun JsonObject.remoteInt(k: String): Int? =
    (this[k] as? JsonPrimitive)?.intOrNull?.takeIf { it in 0..4095 }

// サーバの prefs を Prefs に取り込む（不正値は項目ごとに現在値のまま）
internal fun Prefs.withRemotePrefs(j: JsonObject): Prefs {
    // Codes must be exactly two digits from 01 to 47. For example, "13" is kept, while "1" and
    // "48" are dropped. A missing or non-array value keeps the current list, but an array with no
    // valid codes gives an empty list.
    val regions = j["regions"]?.let { it as? JsonArray }?.mapNotNull { it.str() }
        ?.filter { it.matches(Regex("^\\d{2}$")) && it.toInt() in 1..47 }?.sorted() ?: this.regions
    return copy(
        regions = regions,
        includeOnline = j.remoteBool("online") ?: includeOnline,
        expedition = j.remoteBool("expedition") ?: expedition,
        pushNearOnly = j.remoteBool("nearOnly") ?: pushNearOnly,
        slotsWeekday = j.remoteInt("slotsWeekday") ?: slotsWeekday,
        slotsHoliday = j.remoteInt("slotsHoliday") ?: slotsHoliday,
        rush = j["rush"]?.str()?.let { PREF_RUSH[it] } ?: rush,
        yuruDaily = j["yuru"]?.str()?.let { it == "daily" } ?: yuruDaily,
        pushShorts = j.remoteBool("shorts") ?: pushShorts,
    )
}

private val PREF_RUSH = mapOf("none" to Rush.None, "saioshi" to Rush.Saioshi, "oshi" to Rush.Oshi)

// Prefs → push 用 JSON。base の他のキーは保持し、updated_at は付け直す
internal fun Prefs.prefsJson(base: JsonObject?): JsonObject = buildJsonObject {
    // The updated_at from base is dropped here and written last from prefsStamp.
    if (base != null) for ((k, v) in base) if (k != "updated_at") put(k, v)
    put("regions", buildJsonArray { regions.filter { it != "online" }.sorted().forEach { add(JsonPrimitive(it)) } })
    put("online", includeOnline)
    put("expedition", expedition)
    put("nearOnly", pushNearOnly)
    put("slotsWeekday", slotsWeekday)
    put("slotsHoliday", slotsHoliday)
    put("rush", when (rush) { Rush.None -> "none"; Rush.Saioshi -> "saioshi"; Rush.Oshi -> "oshi" })
    put("yuru", if (yuruDaily) "daily" else "weekly")
    put("shorts", pushShorts)
    put("updated_at", prefsStamp)
}
