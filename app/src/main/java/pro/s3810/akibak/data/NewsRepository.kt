/*
 * Fetches news through the client and keeps posted items plus per-scope read IDs in one StateFlow,
 * saving read IDs to the key-value store. refresh runs under a mutex, is throttled per scope by
 * minMs, and drops its result if the data scope changes mid-fetch. markRead and markAllRead both
 * write through saveRead, which caps the stored IDs.
 */
package pro.s3810.akibak.data

import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.s3810.akibak.APP_VERSION
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.ForceUpdate
import pro.s3810.akibak.api.NewsItem
import pro.s3810.akibak.api.compareVersions
import pro.s3810.akibak.api.news
import pro.s3810.akibak.demo.dataScope
import pro.s3810.akibak.platform.platformName

class NewsRepository(
    private val client: AkibaClient,
    private val http: HttpClient,
    private val kv: KeyValueStore,
) {
    /**
     * Seeded with the read IDs of the scope current at construction; refresh rebuilds it when the
     * scope changes.
     */
    private val _state = MutableStateFlow(NewsState(read = loadRead()))
    val state: StateFlow<NewsState> = _state.asStateFlow()
    private val mutex = Mutex()
    /**
     * Time and scope of the last successful fetch; only a success sets them, so a failed fetch
     * never throttles the retry.
     */
    private var lastAt = 0L
    private var lastScope = ""

    // 既読はデータスコープ別。
    private fun readKey() = "news.read." + dataScope()

    private fun loadRead(): Set<String> =
        kv.get(readKey())?.split('\n')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()

    /**
     * 取得する。同じスコープで前回の取得から minMs 以内なら省く。
     * スコープが変わっていれば状態をそのスコープの既読で作り直す。
     */
    suspend fun refresh(minMs: Long = 0) = mutex.withLock {
        val now = nowMillis()
        val scope = dataScope()
        // A scope change resets state and skips the throttle; in the same scope, with minMs 60000
        // and a success 30000 ms ago, the call returns early.
        if (scope != lastScope) { _state.value = NewsState(read = loadRead()) }
        else if (now - lastAt < minMs) return@withLock
        _state.update { if (it.failed) it.copy(failed = false) else it }
        val ns = client.news(http, platformName, APP_VERSION)
        if (ns == null) {
            // 取得失敗でも既存のお知らせは残す。一度も取れていないときだけ failed。
            if (dataScope() == scope) _state.update { it.copy(failed = !it.loaded) }
            return@withLock
        }
        // The scope can change during the network call; the result is then dropped rather than
        // shown under the new scope.
        if (dataScope() != scope) return@withLock
        lastAt = now; lastScope = scope
        // 掲示は端末の時計で切る（開始前・終了後は出さない）。
        val live = ns.items
            .filter { (it.startsMs ?: 0) <= now && (it.endsMs ?: Long.MAX_VALUE) > now }
            // 掲示順は緊急が上・あとは新しい順（「新しい」は publishedMs、無ければ startsMs）。
            .sortedWith(compareBy<NewsItem> { it.prio.ordinal }.thenByDescending { it.publishedMs ?: it.startsMs ?: 0L })
        _state.update { it.copy(loaded = true, failed = false, items = live, forceUpdate = ns.forceUpdate) }
    }

    fun markRead(id: String) {
        if (id in _state.value.read) return
        saveRead(_state.value.read + id)
    }

    fun markAllRead() = saveRead(_state.value.read + _state.value.items.map { it.id })

    private fun saveRead(ids: Set<String>) {
        // 既読が200件を超えたら、いま掲示中のIDは残し、それ以外は末尾側から上限に収まる分だけ残す。
        val live = _state.value.items.map { it.id }.toSet()
        // Example: 205 IDs with 5 posted keeps those 5 plus the last 195 others in set order; with
        // 200 or more posted, only posted IDs survive.
        val pruned = if (ids.size <= 200) ids
            else (ids.filter { it in live } + ids.filter { it !in live }.takeLast(200 - live.size.coerceAtMost(200))).toSet()
        kv.set(readKey(), pruned.joinToString("\n"))
        _state.update { it.copy(read = pruned) }
    }
}

val NewsItem.prio: NewsPriority get() = NewsPriority.of(priority)

val NewsItem.kindLabel: String get() = when (kind) {
    "update" -> "アップデート"
    "maintenance" -> "メンテナンス"
    "force_update" -> "更新のお願い"
    else -> "お知らせ"
}

/** force_update が自分を止めるか（最低対応版より古いか）。未設定は止めない。 */
fun ForceUpdate.blocks(version: String = APP_VERSION): Boolean {
    val min = minVersion
    // A missing or blank minimum never blocks; an equal version passes, and only a strictly older
    // one blocks.
    return !min.isNullOrBlank() && compareVersions(version, min) < 0
}
