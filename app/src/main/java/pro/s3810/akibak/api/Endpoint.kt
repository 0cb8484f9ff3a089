/*
 * Builds the API base URL from the selected Endpoint and lets a system property redirect it. A
 * Ktor client plugin adds access headers to requests for the Dev0 host. ApiTarget supplies both
 * the current endpoint and the keys, and the host derived from each base lets the plugin match a
 * request's host.
 */
package pro.s3810.akibak.api

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin

/**
 * 通信先（本番 / dev0 テスト環境）。
 */
enum class Endpoint(val key: String, val label: String, val base: String) {
    Prod("prod", "本番",                     "https://api.example/v1"),
    Dev0("dev0", "dev0（テスト環境）",         "https://dev0.api.example/v1");

    /** ベース URL からスキームとパスを除いたホスト名。 */
    val host: String get() = base.removePrefix("https://").substringBefore("/")

    companion object {
        /** キーに一致する通信先。見つからなければ本番。 */
        fun of(key: String?): Endpoint = entries.firstOrNull { it.key == key } ?: Prod
    }
}

val API_BASE: String get() = ApiTarget.current.base.let { base ->
    // システムプロパティ akibak.host（例 "http://127.0.0.1:43123"）があれば、スキーム・ホスト・ポートだけ差し替える。
    System.getProperty("akibak.host")?.let { it.trimEnd('/') + "/" + base.substringAfter("://").substringAfter('/') } ?: base
}

// Adds the access credentials to requests aimed at the Dev0 host, when keys are configured.
val dev0AccessHeaders: ClientPlugin<Unit> = createClientPlugin("Dev0AccessHeaders") {
    onRequest { builder, _ ->
        val keys = ApiTarget.keys ?: return@onRequest
        // Matching on host keeps the credentials off Prod and redirected requests; with no keys,
        // nothing is added.
        if (builder.url.host == Endpoint.Dev0.host) {
            builder.headers.append("CF-Access-Client-Id", keys.clientId)
            builder.headers.append("CF-Access-Client-Secret", keys.clientSecret)
        }
    }
}
