package pro.s3810.akibak.platform

/** A single event read from a device calendar. */
data class DeviceEvent(
    val title: String,
    val startEpoch: Long,
    val endEpoch: Long,
    val allDay: Boolean,
    /** Id of the [DeviceCal] the event belongs to. */
    val calendarId: String,
)
