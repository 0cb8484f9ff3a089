package pro.s3810.akibak.screens

import io.ktor.client.HttpClient
import pro.s3810.akibak.api.AkibaClient

/**
 * Runs load in the caller's coroutine; its result and exceptions pass straight through.
 */
private suspend fun <T> loadMoe(
    load: suspend (AkibaClient, HttpClient) -> T,
    client: AkibaClient,
    http: HttpClient,
): T = load(client, http)
