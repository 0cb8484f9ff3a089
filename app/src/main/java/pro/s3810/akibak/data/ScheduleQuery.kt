package pro.s3810.akibak.data

// 配信予定の一覧 API に渡す条件
data class ScheduleQuery(
    val talents: List<String>, // バックエンドの絞り込みに使う agency/slug の組
    val agencies: List<String>,
    val from: String,
    val to: String,
) {
    /**
     * With no talents and no agencies the repository skips the request.
     */
    val empty get() = talents.isEmpty() && agencies.isEmpty()
}
