package pro.s3810.android.akibak.iro

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** レベル：値→表示ラベル。 */
val LEVELS = listOf(
    "kininaru" to "気になる",
    "yuru" to "ゆる推し",
    "oshi" to "推し",
    "saioshi" to "最推し",
)

fun levelLabel(l: String): String? = LEVELS.find { it.first == l }?.second

// === JSON の手パース ===
internal fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
/**
 * Non-integer text such as "3.5" gives null.
 */
internal fun JsonObject.i(k: String): Int? = (this[k] as? JsonPrimitive)?.intOrNull
/**
 * Missing or non-array values read as empty.
 */
internal fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())
internal fun JsonObject.obj(k: String): JsonObject? = this[k] as? JsonObject

// 3要素以上の配列だけを Target にする
private fun target(e: JsonElement): Target? {
    val a = e as? JsonArray ?: return null
    if (a.size < 3) return null
    // Only the first three elements are read; a non-primitive element throws instead of being
    // skipped.
    return Target(a[0].jsonPrimitive.content, a[1].jsonPrimitive.content, a[2].jsonPrimitive.content)
}

/**
 * Absent fields fall back to empty text or zero off; rank and date stay null.
 */
internal fun card(o: JsonObject): Card = Card(
    cat = o.s("cat") ?: "",
    id = o.s("id") ?: "",
    title = o.s("title") ?: "",
    store = o.s("store") ?: "",
    by = o.s("by") ?: "",
    rank = o.i("rank"),
    off = o.i("off") ?: 0,
    date = o.s("date"),
    url = o.s("url") ?: "",
    oshi = o.arr("oshi").mapNotNull { target(it) },
)

internal fun sale(o: JsonObject?): Sale? =
    o?.let { Sale(title = it.s("title") ?: "", sub = it.s("sub") ?: "", end = it.s("end"), url = it.s("url") ?: "") }

internal fun section(o: JsonObject): Section = Section(
    title = o.s("title") ?: "",
    items = o.arr("items").map { card(it.jsonObject) },
)
