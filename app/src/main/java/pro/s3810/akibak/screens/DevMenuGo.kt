package pro.s3810.akibak.screens

import androidx.compose.runtime.MutableState
import io.ktor.client.HttpClient
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.switchEndpoint

private suspend fun devMenuGo(
    store: AppStore, client: AkibaClient, http: HttpClient, repository: EventsRepository,
    endpoint: Endpoint, busy: MutableState<Boolean>,
) { switchEndpoint(store, client, http, repository, endpoint); busy.value = false }
