/*
 * Keeps at most one saved session per endpoint in a key-value store and mirrors them as an
 * observable map keyed by endpoint key. Construction loads every endpoint's entry, and set writes
 * or clears the current target's entry and then updates the map, which current reads.
 */
package pro.s3810.akibak.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.Endpoint

/**
 * セッションの永続ストア。エンドポイントごとに独立で、接続先と対になる。
 */
class AccountStore(private val secure: KeyValueStore) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private fun load(key: String): Session? =
        secure.get("auth.session.$key")?.let {
            // Stored text that fails to decode yields null, so that endpoint is treated as having
            // no session.
            runCatching { json.decodeFromString(Session.serializer(), it) }.getOrNull()
        }

    private val _sessions: MutableStateFlow<Map<String, Session>>
    val sessions: StateFlow<Map<String, Session>>

    init {
        // Endpoints without a readable session get no key, so the map is empty when nothing is
        // stored.
        val m = Endpoint.entries.mapNotNull { e -> load(e.key)?.let { e.key to it } }.toMap()
        _sessions = MutableStateFlow(m)
        sessions = _sessions.asStateFlow()
    }

    /** いまの接続先のセッション。 */
    fun current(): Session? = _sessions.value[ApiTarget.current.key]

    fun set(s: Session?) {
        val key = ApiTarget.current.key
        secure.set("auth.session.$key", s?.let { json.encodeToString(Session.serializer(), it) })
        // Null removes the key and a session replaces any previous one, matching what was just
        // written to storage.
        _sessions.update { m -> if (s == null) m - key else m + (key to s) }
    }
}
