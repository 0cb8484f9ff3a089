package pro.s3810.akibak.platform

/** One scheduled reminder. */
data class Reminder(val id: String, val atEpoch: Long, val title: String, val body: String)
