package pro.s3810.akibak.screens

import pro.s3810.akibak.data.EventsRepository

/**
 * Suspends until the repository refresh finishes; its exceptions reach the caller.
 */
private suspend fun refreshEvents(repo: EventsRepository) {
    repo.refresh()
}
