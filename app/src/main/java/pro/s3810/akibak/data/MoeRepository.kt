/*
 * Caches loaded values per key, prefixing each key with dataScope(), and falls back to a stale
 * entry when loading returns null.
 */
package pro.s3810.akibak.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import pro.s3810.akibak.demo.dataScope

/**
 * キー単位のインメモリキャッシュ。
 *
 * - 取得した結果を `ttlMs` の間キャッシュ
 * - 取得に失敗（null）したときは期限切れでもキャッシュ済みの値を返す
 */
class MoeRepository {
    private val mutex = Mutex()
    /**
     * Each entry pairs its store time from nowMillis with the data.
     */
    private val cache = mutableMapOf<String, Pair<Long, Any?>>()

    /** 同期的に覗くだけ（キャッシュ済み・期限切れを問わず）。 */
    @Suppress("UNCHECKED_CAST")
    fun <T> peek(key: String): T? {
        val k = dataScope() + "|" + key
        return cache[k]?.second as T?
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> get(key: String, ttlMs: Long = 10 * 60_000L, load: suspend () -> T?): T? {
        val k = dataScope() + "|" + key
        mutex.withLock {
            val hit = cache[k]
            // An entry is fresh only while its age is under ttlMs, which defaults to 600000 ms.
            if (hit != null && nowMillis() - hit.first < ttlMs) return hit.second as T
        }
        // load runs outside the lock, so concurrent misses can each call it.
        val data = load() ?: return peek(key)
        mutex.withLock { cache[k] = nowMillis() to data }
        return data
    }
}
