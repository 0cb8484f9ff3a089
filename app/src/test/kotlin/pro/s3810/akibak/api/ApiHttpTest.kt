/*
 * Exercises AkibaClient and the repositories through a real OkHttp-backed Ktor client talking to
 * BackendStub over HTTP. serve starts a fresh stub and points the akibak.host property at it, so a
 * second serve in the same test moves later calls to the new stub. The After hook stops every stub
 * started and clears the property.
 */
package pro.s3810.akibak.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.InMemoryStore
import pro.s3810.akibak.data.Load
import pro.s3810.akibak.data.NewsRepository
import pro.s3810.stubs.BackendStub

/** The api layer's rules through the real client over HTTP to the backend stand-in. */
class ApiHttpTest {
    private val http = HttpClient(OkHttp)
    private val client = AkibaClient(http)
    private val stubs = mutableListOf<BackendStub>()

    /**
     * The path is appended to the host, so a test can aim the client at a route the stub does not
     * serve.
     */
    private fun serve(data: String, path: String = ""): BackendStub =
        BackendStub(data).also { stubs += it; System.setProperty("akibak.host", it.start() + path) }

    @After fun stop() {
        stubs.forEach { it.stop() }
        System.clearProperty("akibak.host")
    }

    /**
     * Casts the state to Load.Failed, so a refresh that succeeds fails the test with a cast error.
     */
    private fun failed(repo: EventsRepository) = runBlocking { repo.refresh(); (repo.state.value as Load.Failed).message }

    @Test fun statusesAndErrorsMap() = runBlocking {
        serve("{}")
        try {
            http.getAccount("no-such-session")
            fail()
        } catch (e: ApiStatusException) {
            // An unknown session answers 401 with code unauthorized, raised as ApiStatusException.
            assertEquals(401 to "unauthorized", e.status to e.code)
        }
        // a missing field fails the decode; a wrong path answers 404
        serve("""{"events": [{"id": "e", "kind": "event", "name": "n"}]}""")
        assertTrue(failed(EventsRepository(client)).startsWith("情報の形が読めません"))
        serve("{}", "/nowhere")
        assertTrue(failed(EventsRepository(client)).contains("（404）"))
    }

    @Test fun eventsDecodeAndScheduleFallbacks() = runBlocking {
        // The data includes moe_page false and an unknown extra field; decoding must still
        // succeed.
        serve("""{"events": [{"id": "e1", "kind": "vtuber", "name": "n", "typeLabel": "t", "agency": "mh", "start": "{today}",
            "end": "{today+1}", "area": "東京都", "url": "u", "pages": {"moe": "https://m/e1"}, "moe_page": false,
            "cast": [{"agency": "mh", "slug": "ruru", "name": "ルル"}], "deadlines": [{"label": "抽選", "date": "{today+3}"}],
            "og_image": "https://i/e1.png", "extra": 1}],
          "categories": [{"key": "anime", "label": "アニメ"}],
          "agencies": [{"slug": "mh", "name": "M", "groups": [{"name": "1期生", "talents": [{"slug": "ruru", "name": "ルル"}]}]}]}""")
        val (events, categories) = client.eventsWithCategories()
        val e = events.single()
        assertEquals(listOf("ルル"), e.cast.map { it.name })
        assertEquals("抽選", e.deadlines.single().label)
        assertEquals("https://i/e1.png", e.ogImage)
        // not a moe page: pages.moe serves as the akiba link
        assertEquals(null to "https://m/e1", e.moeUrl to e.akibaUrl)
        assertEquals(1, categories.size)

        // a talent the server does not know answers 404: no streams, not a failure
        assertEquals(emptyList<Stream>(), client.vtSchedule(http, listOf("nobody/none"), emptyList(), "2026-01-01", "2026-01-02"))
        // A malformed date yields null, which stays distinct from the empty list an unknown talent
        // gives.
        assertNull(client.vtSchedule(http, listOf("mh/ruru"), emptyList(), "not-a-date", "2026-01-02"))
    }

    @Test fun newsKeepsItemsLiveByTheDeviceClockUrgentFirstThenNewest() = runBlocking {
        val now = System.currentTimeMillis()
        serve("""{"news": [
            {"id": "old", "title": "a", "published_at": "2020-01-01T00:00:00Z"},
            {"id": "new", "title": "b", "published_at": ${now - 60_000}},
            {"id": "urgent", "title": "c", "priority": "urgent", "published_at": "2019-01-01T00:00:00Z"},
            {"id": "later", "title": "d", "starts_at": ${now + 3_600_000}},
            {"id": "ended", "title": "e", "priority": "urgent", "ends_at": "2021-01-01T00:00:00Z"},
            {"id": "running", "title": "f", "starts_at": "2021-01-01T00:00:00Z", "ends_at": ${now + 3_600_000}}]}""")
        val repo = NewsRepository(client, http, InMemoryStore())
        repo.refresh()
        // urgent leads although it is the oldest; new, running and old follow, newest first. later
        // has not started and ended is past its end, so both drop out. Times arrive both as ISO
        // strings and as epoch milliseconds.
        assertEquals(listOf("urgent", "new", "running", "old"), repo.state.value.items.map { it.id })
    }

    @Test fun registerDeviceWithAndWithoutAValidBearer() = runBlocking {
        val stub = serve("{}")
        val p = DevicePayload("tok", "android", listOf(OshiTier("agency:mh", "oshi")), listOf("13"),
            false, true, true, 2032, 2032, "none", "weekly", false, "1.0.0")
        // Opens a session for a google account on the stub and returns its bearer token.
        val token = stub.session("google", "g-1")
        assertTrue(client.registerDevice(http, "d1", p, bearer = token))
        // The registered device is tied to that session's account.
        assertEquals(stub.sessions.getValue(token), stub.devices.getValue("d1").account)
        // an expired session is refused (401), not registered as anonymous
        assertFalse(client.registerDevice(http, "d2", p, bearer = "expired"))
        assertNull(stub.devices["d2"])
        assertTrue(client.unregisterDevice(http, "d1"))
        // Unregistering d1 leaves no devices at all, so d2 was never stored.
        assertTrue(stub.devices.isEmpty())
    }
}
