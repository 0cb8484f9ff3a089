/*
 * Describes the event-list load as loading, ready or failed.
 */
package pro.s3810.akibak.data

import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.EventCategory

/** イベント一覧の読み込み状態。 */
sealed interface Load {
    data object Loading : Load

    /**
     * Categories default to empty, so Ready can be built from events alone.
     */
    data class Ready(
        val events: List<Event>,
        val categories: List<EventCategory> = emptyList(),
    ) : Load

    data class Failed(val message: String, val detail: String? = null) : Load
}
