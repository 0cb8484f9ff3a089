package pro.s3810.akibak.screens

import io.ktor.client.HttpClient
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.switchEndpoint

private suspend fun devMenuReset(
    store: AppStore, now: Endpoint, client: AkibaClient, http: HttpClient,
    repository: EventsRepository, onClosed: () -> Unit,
) {
    store.setDemo(false)
    // Skips the switch when already on Prod.
    if (now != Endpoint.Prod) switchEndpoint(store, client, http, repository, Endpoint.Prod)
    // If switchEndpoint throws, devMode stays true and onClosed is never called.
    store.edit { prefs -> prefs.copy(devMode = false) }
    onClosed()
}
