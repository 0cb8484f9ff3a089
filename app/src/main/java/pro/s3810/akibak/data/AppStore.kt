package pro.s3810.akibak.data

import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.Stream
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.demo.DemoData
import pro.s3810.akibak.demo.StoreShot

/**
 * Owns the persisted preferences.
 * Demo mode keeps a separate persisted blob so the two states never mix.
 */
internal class AppStore(private val kv: KeyValueStore) {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Demo.on must be set before _state is initialised, because load() picks its key from Demo.on.
     * Moving this below _state would read the wrong blob.
     */
    private val demoAtStart = StoreShot.active || kv.get(DEMO_ON) == "1"
    init { Demo.on = demoAtStart }

    private val _state = MutableStateFlow(
        // Store-screenshot runs start from the curated demo state instead of saved prefs.
        if (StoreShot.active) DemoData.prefs(Prefs()) else load(),
    )
    val state: StateFlow<Prefs> = _state.asStateFlow()

    init {
        // Point the API at the saved endpoint and keep the prefs in line with what it accepted.
        val endpoint = ApiTarget.set(Endpoint.of(current.endpoint))
        // This runs after _state exists, because edit reads and writes it.
        if (endpoint.key != current.endpoint) edit { it.copy(endpoint = endpoint.key) }
    }

    /** Synchronous snapshot — reflects the latest in-memory state. */
    val current: Prefs get() = _state.value

    private fun key() = if (Demo.on) DEMO_PREFS else KEY

    private fun load(): Prefs {
        return kv.get(key())?.let {
            // A blob that fails to parse falls back to defaults, the same as when none is stored.
            runCatching { json.decodeFromString<Prefs>(it) }.getOrNull()
        } ?: if (Demo.on) DemoData.prefs(Prefs()) else Prefs()
    }

    private fun save(p: Prefs) = kv.set(key(), json.encodeToString(Prefs.serializer(), p))

    fun setDemo(on: Boolean) {
        if (on == Demo.on) return
        // The seed is taken before Demo.on flips, while current still holds the real prefs.
        val seed = if (on) current else null
        Demo.on = on
        kv.set(DEMO_ON, if (on) "1" else null)
        // save runs after Demo.on changes, so the seeded state goes to DEMO_PREFS. Switching off
        // reloads the real blob from KEY.
        _state.value = if (seed != null) DemoData.prefs(seed).also { save(it) } else load()
    }

    /** Update and persist the whole prefs blob, stamping sync timestamps. */
    fun edit(f: (Prefs) -> Prefs) {
        // f may run more than once when another edit lands between the read and compareAndSet, so
        // it must not have outside effects. Each retry saves again, so the last committed value is
        // also the last one written.
        while (true) {
            val old = _state.value
            val new = stamp(old, f(old))
            save(new)
            if (_state.compareAndSet(old, new)) break
        }
    }

    /** Like [edit], but no sync timestamps are stamped. */
    fun editRemote(f: (Prefs) -> Prefs) {
        while (true) {
            val old = _state.value
            val new = f(old)
            save(new)
            if (_state.compareAndSet(old, new)) break
        }
    }

    /**
     * Stamp the timestamps the sync engine merges by: each oshi that was
     * added, removed, or whose [Tier] or color changed, and `prefsStamp`
     * only when a synced preference field changed.
     */
    private fun stamp(old: Prefs, new: Prefs): Prefs {
        val oldOshi = buildMap { old.oshi.forEach { put(it.key, it) } }
        val newOshi = buildMap { new.oshi.forEach { put(it.key, it) } }
        // A union of keys makes added and removed oshi count as changed, since a null tier differs
        // from any tier.
        val touched = (oldOshi.keys + newOshi.keys).filter { key ->
            oldOshi[key]?.tier != newOshi[key]?.tier || oldOshi[key]?.color != newOshi[key]?.color
        }
        val prefsUnchanged = old.syncedPrefs() == new.syncedPrefs()
        if (touched.isEmpty() && prefsUnchanged) return new
        val now = nowMillis()
        return new.copy(
            oshiStamps = if (touched.isEmpty()) new.oshiStamps
                else new.oshiStamps + touched.map { it to now },
            prefsStamp = if (prefsUnchanged) new.prefsStamp else now,
        )
    }

    fun finishTutorial(oshi: List<Oshi>, regions: List<String>, gender: Gender) = edit {
        // Keys already present are kept as they are; only new picks are appended.
        val merged = it.oshi + oshi.filter { o -> it.oshi.none { p -> p.key == o.key } }
        it.copy(
            tutorialDone = true, oshi = merged,
            regions = regions.ifEmpty { it.regions },
            gender = gender,
        )
    }

    /** Drop the tutorialDone flag so the intro is shown again. Keeps
     *  picks and settings — this revisits the tutorial, it isn't a reset. */
    fun restartTutorial() = edit { it.copy(tutorialDone = false) }

    fun setMark(id: String, mark: Mark?) = edit {
        it.copy(marks = if (mark == null) it.marks - id else it.marks + (id to mark))
    }

    /** Follow or unfollow a stream; follows that started more than
     *  60 days ago are pruned on every call. */
    fun setMyStream(s: Stream, on: Boolean) = edit {
        // 5_184_000 s is 60 days × 86,400 s. A start of 0 is never pruned.
        val cutoff = Clock.System.now().epochSeconds - 5_184_000L
        val kept = it.myStreams.filterValues { e ->
            e.startEpochSec == 0L || e.startEpochSec >= cutoff
        }
        it.copy(myStreams = if (on) kept + (s.id to s) else kept - s.id)
    }

    fun toggleDeadlineDone(key: String) = edit {
        // Keys end in "|" plus an ISO date, and ISO dates compare as plain strings in date order.
        val cutoff = LocalDate.fromEpochDays(today().toEpochDays() - 60L).toString()
        val kept = it.deadlineDone
            .filter { k -> k.substringAfterLast('|').let { d -> d >= cutoff } }.toSet()
        it.copy(deadlineDone = if (key in kept) kept - key else kept + key)
    }

    fun toggleOshi(o: Oshi) = edit {
        it.copy(oshi = if (it.oshi.any { x -> x.key == o.key }) it.oshi.filter { x -> x.key != o.key } else it.oshi + o)
    }

    /** Adds the artist as [Tier.Kininaru]. False when they were already
     *  picked, so the store stays the duplicate guard. */
    fun heart(o: Oshi): Boolean {
        if (current.oshi.any { it.key == o.key }) return false
        edit { it.copy(oshi = it.oshi + o.copy(tier = Tier.Kininaru)) }
        return true
    }

    // `null` removes the artist. Returns whether this call brought the saioshi
    // count to four or more while the warning hadn't been shown yet.
    fun setTier(o: Oshi, tier: Tier?): Boolean {
        var newlySaioshi = false
        // newlySaioshi is reassigned on each retry, so it reflects only the attempt that was
        // committed.
        edit { p ->
            val next = when {
                tier == null -> p.oshi.filterNot { it.key == o.key }
                p.oshi.any { it.key == o.key } ->
                    p.oshi.map { if (it.key == o.key) it.copy(tier = tier) else it }
                else -> p.oshi + o.copy(tier = tier)
            }
            newlySaioshi = tier == Tier.Saioshi &&
                !p.saioshiWarned &&
                next.count { it.tier == Tier.Saioshi } >= 4
            p.copy(oshi = next, saioshiWarned = p.saioshiWarned || newlySaioshi)
        }
        return newlySaioshi
    }

    fun setOshiColor(key: String, color: Long) = edit {
        it.copy(oshi = it.oshi.map { o -> if (o.key == key) o.copy(color = color) else o })
    }

    fun toggleRegion(code: String) = edit {
        // Adding re-sorts the list, and removing keeps the existing order.
        it.copy(regions = if (code in it.regions) it.regions - code else (it.regions + code).sorted())
    }

    private companion object {
        const val DEMO_ON = "demo.on"
        const val DEMO_PREFS = "prefs.demo"
        const val KEY = "prefs.v1"
    }
}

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
