package pro.s3810.akibak.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import pro.s3810.akibak.api.AkibaClient

/** イベント一覧の取得と、その読み込み状態。 */
class EventsRepository(private val client: AkibaClient) {

    private val _state = MutableStateFlow<Load>(Load.Loading)
    val state: StateFlow<Load> = _state.asStateFlow()

    suspend fun refresh() {
        // An existing Ready list stays visible while refreshing; any other state switches to
        // Loading.
        if (_state.value !is Load.Ready) _state.value = Load.Loading
        // A failure replaces even a previous Ready with Failed.
        _state.value = try {
            // イベント一覧とカテゴリが対で返る。
            val (events, categories) = client.eventsWithCategories()
            Load.Ready(events, categories)
        } catch (t: Throwable) {
            // 失敗は理由つきで Failed にする。
            Load.Failed(failureMessage(t), t.message)
        }
    }
}
