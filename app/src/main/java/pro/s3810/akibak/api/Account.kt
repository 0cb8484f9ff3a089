package pro.s3810.akibak.api

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Only id must be present; absent providers decode empty, created null.
 */
@Serializable
data class Account(
    val id: String,
    val providers: List<String> = emptyList(),
    val created: JsonElement? = null
)

// Auth and account-sync client. Every call goes to our own API (API_BASE), never directly
// to the OAuth providers. Bodies are handled as raw kotlinx-serialization JSON.

/**
 * Unknown keys are ignored so new server fields don't break decoding, and absent nullable fields
 * decode as null.
 */
private val authJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

private fun HttpRequestBuilder.bearer(token: String) { header(HttpHeaders.Authorization, "Bearer $token") }

/**
 * Turns any non-2xx status into ApiStatusException. The code comes from a top-level string
 * "error"; a body that is unreadable or not such an object leaves the code null but keeps the
 * status.
 */
private suspend fun HttpResponse.ok(): HttpResponse {
    if (!status.isSuccess()) {
        val code = runCatching {
            ((authJson.parseToJsonElement(bodyAsText()) as? JsonObject)?.get("error") as? JsonPrimitive)?.content
        }.getOrNull()
        throw ApiStatusException(status.value, code)
    }
    return this
}

private suspend fun HttpClient.postJson(path: String, body: JsonObject, token: String? = null): HttpResponse =
    post("$API_BASE$path") {
        contentType(ContentType.Application.Json)
        // Only the signed-in calls pass a token; the /auth sign-in calls go without Authorization.
        if (token != null) bearer(token)
        setBody(body.toString())
    }

/** POST /auth/apple {id_token, authorization_code, nonce, device_id}. */
suspend fun HttpClient.authApple(idToken: String, code: String, nonce: String, deviceId: String): AuthResponse {
    val body = buildJsonObject {
        put("id_token", idToken)
        put("authorization_code", code)
        put("nonce", nonce)
        put("device_id", deviceId)
    }
    // A 2xx body that doesn't match AuthResponse throws a serialization error, not
    // ApiStatusException.
    return authJson.decodeFromString(AuthResponse.serializer(), postJson("/auth/apple", body).ok().bodyAsText())
}

suspend fun HttpClient.authGoogle(idToken: String, deviceId: String): AuthResponse {
    val body = buildJsonObject {
        put("id_token", idToken)
        put("device_id", deviceId)
    }
    return authJson.decodeFromString(AuthResponse.serializer(), postJson("/auth/google", body).ok().bodyAsText())
}

suspend fun HttpClient.authExchange(code: String, verifier: String, deviceId: String): AuthResponse {
    val body = buildJsonObject {
        put("code", code)
        put("code_verifier", verifier)
        put("device_id", deviceId)
    }
    return authJson.decodeFromString(AuthResponse.serializer(), postJson("/auth/exchange", body).ok().bodyAsText())
}

/** POST /auth/logout — best effort: any failure yields false instead of throwing. */
suspend fun HttpClient.authLogout(token: String): Boolean =
    runCatching { postJson("/auth/logout", buildJsonObject {}, token).status.isSuccess() }.getOrDefault(false)

suspend fun HttpClient.getAccount(token: String): Account = get("$API_BASE/account") {
    bearer(token)
}.ok().let { authJson.decodeFromString(Account.serializer(), it.bodyAsText()) }

/** DELETE /account. */
suspend fun HttpClient.deleteAccount(token: String) {
    delete("$API_BASE/account") { bearer(token) }.ok()
}

/**
 * A JSON body that isn't an object becomes an empty object, but unparseable text still throws.
 */
suspend fun HttpClient.getSync(token: String): JsonObject =
    get("$API_BASE/account/sync") { bearer(token) }.ok()
        .let { authJson.parseToJsonElement(it.bodyAsText()) as? JsonObject ?: JsonObject(emptyMap()) }

/** Returns the response body as a JsonObject, or null if it can't be read or parsed. */
suspend fun HttpClient.putSync(token: String, body: JsonObject): JsonObject? =
    put("$API_BASE/account/sync") {
        // A non-success status still throws from ok(); only an unreadable or non-object body gives
        // null.
        contentType(ContentType.Application.Json)
        bearer(token)
        setBody(body.toString())
    }.ok().let { runCatching { authJson.parseToJsonElement(it.bodyAsText()) as? JsonObject }.getOrNull() }

/** POST /account/link/start → the `url` from the response. [platform] is "app" or "web";
 * [redirectUri] is sent as `redirect_uri`. */
suspend fun HttpClient.linkStart(
    token: String, provider: String, platform: String,
    state: String, challenge: String, deviceId: String, redirectUri: String,
): String {
    val body = buildJsonObject {
        put("provider", provider)
        put("platform", platform)
        put("state", state)
        put("code_challenge", challenge)
        // PKCE S256, so the challenge must be the SHA-256 of the verifier later sent to
        // linkExchange.
        put("code_challenge_method", "S256")
        put("device_id", deviceId)
        put("redirect_uri", redirectUri)
    }
    val resp = postJson("/account/link/start", body, token).ok()
    val url = ((authJson.parseToJsonElement(resp.bodyAsText()) as? JsonObject)?.get("url") as? JsonPrimitive)?.content
    // Anything other than an https link is treated as a bad response.
    if (url == null || !url.startsWith("https://")) {
        // This 502 is raised here on the client, not returned by the server.
        throw ApiStatusException(502, "bad_response")
    }
    return url
}

/** POST /auth/exchange with the session token → {linked, account, added}. */
suspend fun HttpClient.linkExchange(token: String, code: String, verifier: String, deviceId: String): LinkResponse {
    val body = buildJsonObject {
        put("code", code)
        put("code_verifier", verifier)
        put("device_id", deviceId)
    }
    // Same path as authExchange; the bearer token is what makes this a link to the signed-in
    // account.
    val resp = postJson("/auth/exchange", body, token).ok().bodyAsText()
    val json = authJson.parseToJsonElement(resp) as? JsonObject ?: throw ApiStatusException(502, "bad_response")
    // A missing "account" maps to bad_response; a malformed one throws a serialization error.
    val account = authJson.decodeFromJsonElement(Account.serializer(), json["account"] ?: throw ApiStatusException(502, "bad_response"))
    // A missing "linked" becomes an empty string, and "added" is true only when its content is
    // "true", whether a JSON boolean or string.
    return LinkResponse(
        linked = (json["linked"] as? JsonPrimitive)?.content.orEmpty(),
        added = (json["added"] as? JsonPrimitive)?.content == "true",
        account = account,
    )
}

/** DELETE /account/identities/{provider} → the updated Account. */
suspend fun HttpClient.unlinkIdentity(token: String, provider: String): Account {
    val resp = delete("$API_BASE/account/identities/$provider") { bearer(token) }.ok().bodyAsText()
    val account = (authJson.parseToJsonElement(resp) as? JsonObject)?.get("account")
        ?: throw ApiStatusException(502, "bad_response")
    return authJson.decodeFromJsonElement(Account.serializer(), account)
}

/** GET /auth/status — anonymous, no body. A non-success status reports nothing as ready;
 * any failure yields null. */
suspend fun HttpClient.authStatus(): AuthStatus? = runCatching {
    val resp = get("$API_BASE/auth/status")
    /**
     * The third positional argument is webApple; the remaining flags default to false, so
     * every method reads as not ready.
     */
    if (!resp.status.isSuccess()) return@runCatching AuthStatus(false, false, false)
    val ready = (authJson.parseToJsonElement(resp.bodyAsText()) as? JsonObject)?.get("ready") as? JsonObject
    /**
     * A missing group, missing key or any value other than "true" counts as not ready.
     */
    fun flag(group: String, key: String) =
        ((ready?.get(group) as? JsonObject)?.get(key) as? JsonPrimitive)?.content == "true"
    AuthStatus(
        appApple = flag("app", "apple"),
        appGoogle = flag("app", "google"),
        webApple = flag("web", "apple"),
        appLine = flag("app", "line"),
        webGoogle = flag("web", "google"),
        webLine = flag("web", "line"),
    )
}.getOrNull()

// API base without its "/v1" suffix.
val AUTH_WEB_BASE: String get() = API_BASE.removeSuffix("/v1")

