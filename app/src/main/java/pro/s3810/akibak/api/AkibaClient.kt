package pro.s3810.akibak.api

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json

class AkibaClient(private val http: HttpClient) {

    /**
     * Extra server fields are ignored rather than failing the decode, and nullable fields may be
     * omitted.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** Fetch the server-fed event grid. Returns list of [Event]. */
    suspend fun events(): List<Event> = eventsWithCategories().first

    /** Single fetch that returns events together with their categories. */
    suspend fun eventsWithCategories(): Pair<List<Event>, List<EventCategory>> {
        val response: HttpResponse = http.get("$API_BASE/moe/events") { method = HttpMethod.Get }
        // A non-2xx status throws IllegalStateException carrying the code, before any body
        // parsing.
        if (!response.status.isSuccess()) error("HTTP ${response.status.value}")
        val payload = json.decodeFromString<EventsResponse>(response.bodyAsText())
        return payload.items to payload.categories
    }
}
