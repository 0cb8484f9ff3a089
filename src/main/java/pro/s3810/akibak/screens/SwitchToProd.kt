package pro.s3810.akibak.screens

import io.ktor.client.HttpClient
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.switchEndpoint

private suspend fun switchToProd(
    store: AppStore,
    client: AkibaClient,
    http: HttpClient,
    repo: EventsRepository,
) {
    // Always targets Endpoint.Prod; the store, both clients and the repository go to
    // switchEndpoint in one call.
    switchEndpoint(
        store, client, http, repo,
        Endpoint.Prod,
    )
}
