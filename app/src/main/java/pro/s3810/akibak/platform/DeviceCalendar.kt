package pro.s3810.akibak.platform

/**
 * Reads the schedule from the calendars configured on the device.
 */
interface DeviceCalendar {
    /** Whether the device calendars may be read. */
    fun hasAccess(): Boolean
    /** Device calendars. */
    fun calendars(): List<DeviceCal>
    /** Events between [fromEpoch] and [toEpoch] in the calendars with the given [ids]. */
    fun events(fromEpoch: Long, toEpoch: Long, ids: Set<String>): List<DeviceEvent>
}
