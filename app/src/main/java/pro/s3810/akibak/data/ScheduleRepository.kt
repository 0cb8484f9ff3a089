/*
 * Fetches schedule streams for a query and caches the results by data scope plus query. upcoming
 * returns results straight from a per-key map. load publishes into the items StateFlow and
 * remembers only the last key. In both, a failed fetch keeps earlier data.
 */
package pro.s3810.akibak.data

import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Stream
import pro.s3810.akibak.api.vtSchedule
import pro.s3810.akibak.demo.dataScope

// 配信予定の取得：期間全体（1か月＋前後）を1回の要求で取り、
// minMs のあいだは取り直さない
class ScheduleRepository(
    private val client: AkibaClient,
    private val http: HttpClient,
) {
    private var lastKey = ""
    private var lastAt = 0L
    private val _items = MutableStateFlow<List<Stream>>(emptyList())
    val items: StateFlow<List<Stream>> = _items.asStateFlow()
    private val mutex = Mutex()

    /**
     * Maps each key to the time it was stored and the list fetched then.
     */
    private val upcomingCache = mutableMapOf<String, Pair<Long, List<Stream>>>()

    // 同じ取得元から。失敗したときは最後に成功した結果
    suspend fun upcoming(q: ScheduleQuery, minMs: Long = 180_000): List<Stream>? {
        val key = "${dataScope()}|$q"
        // The cache is checked before the empty test, so a fresh entry is returned even for an
        // empty query.
        upcomingCache[key]?.let { (at, v) -> if (nowMillis() - at < minMs) return v }
        if (q.empty) return emptyList()
        // On failure it returns the last cached list, even a stale one, or null if nothing was
        // cached.
        val fresh = client.vtSchedule(http, q.talents, q.agencies, q.from, q.to) ?: return upcomingCache[key]?.second
        upcomingCache[key] = nowMillis() to fresh
        return fresh
    }

    suspend fun load(q: ScheduleQuery, minMs: Long = 180_000) {
        // The lock keeps lastKey, lastAt and items consistent when loads overlap.
        mutex.withLock {
            val key = "${dataScope()}|$q"
            // With the default minMs of 180000, the same key is not fetched again within three
            // minutes.
            if (key == lastKey && nowMillis() - lastAt < minMs) return
            if (q.empty) {
                _items.value = emptyList()
                lastKey = key
                lastAt = nowMillis()
                return
            }
            // On failure lastKey and lastAt are left unchanged, so the next call retries while
            // items keeps the old list.
            val fresh = client.vtSchedule(http, q.talents, q.agencies, q.from, q.to) ?: return
            _items.value = fresh
            lastKey = key
            lastAt = nowMillis()
        }
    }
}
