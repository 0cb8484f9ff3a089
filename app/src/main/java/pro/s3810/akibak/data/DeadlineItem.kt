package pro.s3810.akibak.data

import pro.s3810.akibak.api.Event

/** 締め切りの1件：イベントと、締め切りの種類・日付。 */
data class DeadlineItem(val event: Event, val label: String, val date: String)
