package pro.s3810.akibak.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.Endpoint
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
            onboarded = true, oshi = merged,
            regions = regions.ifEmpty { it.regions },
            gender = gender,
        )
    }

    /** Drop the onboarded flag so the intro is shown again. Keeps
     *  picks and settings — this revisits the tutorial, it isn't a reset. */
    fun restartTutorial() = edit { it.copy(onboarded = false) }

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
