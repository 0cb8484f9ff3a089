package pro.s3810.akibak.data

import io.ktor.client.HttpClient
import kotlin.time.Clock
import pro.s3810.akibak.APP_VERSION
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.DevicePayload
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.api.OshiTier
import pro.s3810.akibak.api.registerDeviceStatus
import pro.s3810.akibak.api.unregisterDevice
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.platform.platformName

/**
 * Register (or clear) this device's observable set with the relay.
 * Does nothing before the tutorial is done or in demo mode. Best-effort and silent.
 */
internal suspend fun syncPush(store: AppStore, client: AkibaClient, http: HttpClient, token: String?, bearer: String? = null) {
    val p = store.current
    if (!p.tutorialDone || Demo.on) return
    // A switch to Disabled clears ongoing pushes — do NOT register the set then.
    if (!p.notify) {
        // Nothing was registered, so the network call is skipped.
        if (p.pushSent.isEmpty()) return
        if (client.unregisterDevice(http, p.pushIdFor(ApiTarget.current))) {
            // Cleared only on success, so a failed unregister keeps pushSent and the next call
            // retries it.
            store.edit { it.copy(pushSent = "", pushSentAt = 0L) }
        }
        return
    }
    // Without a token nothing is sent or recorded.
    val t = token ?: return
    val oshi = p.oshi.map { OshiTier(it.key, it.tier.name.lowercase()) }
    // Strip the synthetic `online` key before posting the regions.
    val regions = p.regions.filter { it != "online" }
    val rush = p.rush.name.lowercase()
    val yuru = if (p.yuruDaily) "daily" else "weekly"
    val payload = DevicePayload(t, platformName, oshi, regions, p.pushNearOnly, p.includeOnline, p.expedition, p.slotsWeekday, p.slotsHoliday, rush, yuru, p.pushShorts, APP_VERSION, p.news)
    // Key suffix folds in the bearer state so an enrollment re-registers the set.
    val key = payload.toString() + (bearer?.let { "|auth:${it.hashCode()}" } ?: "")
    // Epoch seconds, the same unit as pushSentAt and the 72000 window.
    val now = Clock.System.now().epochSeconds
    if (key == p.pushSent && (now - p.pushSentAt) < 72000L) return // unchanged & sent within 20h
    val id = p.pushIdFor(ApiTarget.current)
    var status = client.registerDeviceStatus(http, id, payload, bearer = bearer)
    // On a 400 with ASMR keys in the set, retry once without them.
    if (status == 400 && payload.oshi.any { isAsmrKey(it.key) }) {
        val fallback = payload.copy(oshi = payload.oshi.filterNot { isAsmrKey(it.key) })
        // Only one retry. If it succeeds, the full payload's key is stored, so the set without
        // ASMR keys counts as synced until the key changes or 20h pass.
        status = client.registerDeviceStatus(http, id, fallback, bearer = bearer)
    }
    // On any 2xx mark the set as synced; any other status leaves pushSent stale → retry.
    if (status in 200..299) store.edit { it.copy(pushSent = key, pushSentAt = now) }
}

/**
 * Switch the relay deployment: drop subscriptions on the OLD endpoint,
 * persist the new active endpoint, mark the push set stale so it
 * re-registers on the new one, and refresh the feed.
 *
 * Returns the endpoint now active. No-op in demo mode.
 */
internal suspend fun switchEndpoint(
    store: AppStore,
    client: AkibaClient,
    http: HttpClient,
    repo: EventsRepository,
    to: Endpoint,
): Endpoint {
    if (Demo.on) return ApiTarget.current
    val p = store.current
    // Must run before ApiTarget.set, because pushIdFor reads ApiTarget.current. The result is
    // ignored, and pushSent is cleared below either way.
    if (p.pushSent.isNotEmpty()) client.unregisterDevice(http, p.pushIdFor(ApiTarget.current)) // under the OLD base
    val selected = ApiTarget.set(to)
    // Clear pushSent so syncPush re-registers on the (new) active endpoint.
    store.edit { it.copy(endpoint = selected.key, pushSent = "", pushSentAt = 0L) }
    repo.refresh()
    return selected
}
