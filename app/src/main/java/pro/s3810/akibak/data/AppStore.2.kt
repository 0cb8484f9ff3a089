package pro.s3810.akibak.data

import kotlin.random.Random
import kotlin.text.Regex
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.demo.DemoData

/** 県コード → 県名 */
val PREFS = listOf(
    "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県",
    "茨城県", "栃木県", "群馬県", "埼玉県", "千葉県", "東京都", "神奈川県",
    "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県", "岐阜県",
    "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県",
    "奈良県", "和歌山県", "鳥取県", "島根県", "岡山県", "広島県", "山口県",
    "徳島県", "香川県", "愛媛県", "高知県", "福岡県", "佐賀県", "長崎県",
    "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県",
)

const val DEFAULT_SLOTS = 2032

/** 地方名と、その地方に入る PREFS の添字範囲。 */
val PREF_GROUPS = listOf(
    "北海道・東北" to 0..6,
    "関東" to 7..13,
    "中部" to 14..22,
    "近畿" to 23..29,
    "中国・四国" to 30..38,
    "九州・沖縄" to 39..46,
)

/**
 * These also serve as the key prefixes that asmrOf recognizes.
 */
const val ASMR_CIRCLE = "circle"
const val ASMR_CV = "cv"

private const val CIRCLE_COLOR = 0xFF12A9BAL
private const val CV_COLOR = 0xFF8C6BE0L

/** 32桁の 0–9a–f で stats ID を新しくつくる。 */
fun newStatsId(): String = buildString(32) { repeat(32) { append("0123456789abcdef"[Random.nextInt(16)]) } }

/** タップできる推し候補。デモ中はデモ用の候補。 */
val OSHI_CHOICES: List<Oshi> get() = if (Demo.on) DemoData.choices else REAL_OSHI_CHOICES

/** 本番の推し候補。 */
private val REAL_OSHI_CHOICES = listOf(
    Oshi("agency:hololive",  "ホロライブ",     0xFF3F7FE0),
    Oshi("agency:nijisanji", "にじさんじ",     0xFF3656A8),
    Oshi("agency:vspo",      "ぶいすぽっ！",   0xFFB45BD6),
    Oshi("agency:neoporte",  "ネオポルテ",     0xFFE0582B),
    Oshi("agency:aogiri",    "あおぎり高校",   0xFF1FA67A),
    Oshi("agency:774inc",    "ななしいんく",   0xFFD9A21B),
    Oshi("kind:cosplay",     "コスプレ",       0xFFEE5C97),
    Oshi("game:poc",         "ポケカ",         0xFFE3A008),
    Oshi("game:ygo",         "遊戯王",         0xFF8A4BD6),
    Oshi("game:hocg",        "ホロカ",         0xFF27A8E0),
)

/** 推しに付けられる色の候補。 */
val COLOR_CHOICES = listOf(
    0xFFEE5C97L, 0xFF3F7FE0L, 0xFF7A6BD8L, 0xFF12A9BAL,
    0xFFD8567EL, 0xFFE89B1CL, 0xFF4CAF6AL, 0xFF2B1D2AL,
)

/** デモ中なら "demo"、それ以外は接続先。 */
val Prefs.source: String get() = if (demo) "demo" else endpoint

/** 名前の区切りとみなす空白類（全角空白・NBSP などを含む）。 */
private val SPACES = Regex("[\\s\\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF]+")

/** Demo の時計での現在時刻（エポックミリ秒）。 */
fun nowMillis(): Long = Demo.now().toEpochMilliseconds()

/**
 * 保存用の Prefs から同期用の部分集合をつくる。
 * regions は "online" を除いてソートする。
 */
fun Prefs.syncedPrefs(): SyncedPrefs = SyncedPrefs(
    regions.filter { it != "online" }.sorted(),
    includeOnline,
    expedition,
    pushNearOnly,
    slotsWeekday,
    slotsHoliday,
    rush,
    yuruDaily,
    pushShorts,
)

/** 接続先ごとのプッシュ ID。 */
fun Prefs.pushIdFor(e: Endpoint): String =
    if (e == Endpoint.Dev0) pushIdDev0 else pushId

/** 推し登録一覧をティアの高い順（ordinal の大きい順）で並べる。同ティア内は登録順。 */
fun Prefs.oshiByTier(): List<Oshi> = oshi.sortedByDescending { it.tier.ordinal }

/** 上位キー（agency → kind → game の順）に一致する推し候補。 */
fun oshiChoiceOf(agency: String?, kind: String, game: String?): Oshi? {
    // A null agency or game still builds a key such as "agency:null", which matches only a choice
    // with that literal key.
    val keys = listOf("agency:$agency", "kind:$kind", "game:$game")
    // The return exits oshiChoiceOf itself, so the first key in agency, kind, game order that has
    // a choice wins.
    keys.forEach { key -> OSHI_CHOICES.find { it.key == key }?.let { return it } }
    return null
}

/** 配信者の推しキー。 */
fun talentKey(agency: String, slug: String): String = "talent:$agency/$slug"

/** 配信者の推し。色は所属事務所の候補の色（無ければ既定色）。 */
fun talentOshi(agency: String, slug: String, name: String): Oshi =
    Oshi(talentKey(agency, slug), name, OSHI_CHOICES.find { it.key == "agency:$agency" }?.color ?: 0xFFEE5C97L)

/** 推しキー → (agency, slug)。talent: 以外／不正な形なら null。 */
fun talentOf(key: String): Pair<String, String>? {
    if (!key.startsWith("talent:")) return null
    val parts = key.removePrefix("talent:").split('/')
    // An agency or slug containing '/' splits into more parts, so "talent:a/b/c" gives null, as
    // does "talent:a".
    return if (parts.size == 2) parts[0] to parts[1] else null
}

// ── ASMR（声優・サークル）─────────────────────────────
// 推しキーは `cv:<声優名>` / `circle:<サークル名>`。

/** 空白類をまとめて1つの空白にし、前後の空白を削る。 */
fun cleanPersonName(n: String): String = n.replace(SPACES, " ").trim()

fun asmrKey(role: String, name: String): String = "$role:${cleanPersonName(name)}"

/**
 * Any role other than ASMR_CV gets the circle color.
 */
fun asmrOshi(role: String, name: String): Oshi =
    Oshi(asmrKey(role, name), cleanPersonName(name), if (role == ASMR_CV) CV_COLOR else CIRCLE_COLOR)

fun asmrOf(key: String): Pair<String, String>? {
    // A key without ':' yields "" and so null; the name keeps any later colons, e.g. "cv:a:b"
    // gives ("cv", "a:b").
    val k = key.substringBefore(':', missingDelimiterValue = "")
    return if (k == ASMR_CV || k == ASMR_CIRCLE) k to key.substringAfter(':') else null
}

fun isAsmrKey(key: String): Boolean = asmrOf(key) != null

/** 役ごとの既定色：声優とサークルで分ける。 */
fun asmrDefaultColor(role: String): Long =
    if (role == ASMR_CV) CV_COLOR else CIRCLE_COLOR

/** イベントの推し選択肢：出演者ごとの推しと、上位キーに一致する候補。 */
fun oshiChoicesOf(e: Event): List<Oshi> =
    e.cast.map { talentOshi(it.agency, it.slug, it.name) } + listOfNotNull(oshiChoiceOf(e.agency, e.kind, e.game))

/** イベントに一致する登録済みの推し：出演者が優先、無ければ上位キー。 */
fun Prefs.oshiOf(e: Event): Oshi? = e.cast.firstNotNullOfOrNull { c ->
    oshi.find { it.key == talentKey(c.agency, c.slug) }
} ?: oshiOf(e.agency, e.kind, e.game)

/**
 * Unlike oshiChoiceOf there is no key precedence: the first registered oshi matching any of the
 * three keys wins.
 */
fun Prefs.oshiOf(agency: String?, kind: String, game: String?): Oshi? =
    oshi.find { it.key == "agency:$agency" || it.key == "kind:$kind" || it.key == "game:$game" }

/** リスト位置を県コード "01"-"47" にする。 */
fun prefCode(index0: Int): String = (index0 + 1).toString().padStart(2, '0')

/**
 * The code is parsed as a number, so "13" gives 東京都. An out-of-range number like "48" returns the
 * code unchanged, and a non-numeric code other than "online" throws.
 */
fun prefName(code: String): String =
    if (code == "online") "オンライン" else PREFS.getOrNull(code.toInt() - 1) ?: code
