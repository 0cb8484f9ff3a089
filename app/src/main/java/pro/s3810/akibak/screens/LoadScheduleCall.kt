package pro.s3810.akibak.screens

import kotlinx.coroutines.CoroutineScope
import pro.s3810.akibak.data.ScheduleQuery
import pro.s3810.akibak.data.ScheduleRepository

/** 再読込する */
class LoadScheduleCall(
    private val repository: ScheduleRepository,
    private val query: ScheduleQuery,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Always loads the query fixed at construction. Callers cannot choose another one.
        repository.load(query)
    }
}
