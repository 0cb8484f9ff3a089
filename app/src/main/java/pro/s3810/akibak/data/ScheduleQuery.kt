package pro.s3810.akibak.data

// параметры списковых ручек расписания
data class ScheduleQuery(
    val talents: List<String>, // пары agency/slug для фильтра бэка
    val agencies: List<String>,
    val from: String,
    val to: String,
) {
    /**
     * With no talents and no agencies the repository skips the request.
     */
    val empty get() = talents.isEmpty() && agencies.isEmpty()
}
