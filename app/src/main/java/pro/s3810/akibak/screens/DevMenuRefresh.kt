package pro.s3810.akibak.screens

import pro.s3810.akibak.data.EventsRepository

/**
 * Suspends until refresh() returns; its exceptions reach the caller.
 */
private suspend fun devMenuRefresh(repository: EventsRepository) { repository.refresh() }
