package pro.s3810.akibak.api

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin

/**
 * A getter, not a stored value, so each read follows the current ApiTarget.
 */
val API_BASE: String get() = ApiTarget.current.base

// Adds the access credentials to requests aimed at the Dev0 host, when keys are configured.
val Dev0AccessHeaders: ClientPlugin<Unit> = createClientPlugin("Dev0AccessHeaders") {
    onRequest { _, builder, _ ->
        val keys = ApiTarget.keys ?: return@onRequest
        // Exact host match: other hosts, subdomains included, never receive the secret.
        if (builder.url.host == Endpoint.Dev0.host) {
            builder.headers.append("CF-Access-Client-Id", keys.clientId)
            builder.headers.append("CF-Access-Client-Secret", keys.clientSecret)
        }
    }
}
