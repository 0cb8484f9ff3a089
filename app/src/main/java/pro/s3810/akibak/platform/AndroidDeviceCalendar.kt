/*
 * Reads the device's calendars and event occurrences from the Android calendar provider. Both
 * queries check the read-calendar permission first and return an empty list without it. Callers
 * work in epoch seconds while the provider uses milliseconds, so events converts on the way in and
 * out.
 */
package pro.s3810.akibak.platform

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract

class AndroidDeviceCalendar(private val context: Context) : DeviceCalendar {

    override fun hasAccess(): Boolean =
        context.checkSelfPermission(Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Calendar ids are the provider row id as a decimal string, the same form that events compares
     * against its ids set.
     */
    override fun calendars(): List<DeviceCal> {
        if (!hasAccess()) return emptyList()
        val out = ArrayList<DeviceCal>()
        val cursor = context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.ACCOUNT_NAME,
            ),
            null, null, null,
        )
        // A null cursor gives an empty list, and use closes the cursor even if reading throws.
        cursor?.use {
            while (it.moveToNext()) {
                out += DeviceCal(
                    it.getLong(0).toString(),
                    it.getString(1).orEmpty(),
                    it.getString(2).orEmpty(),
                )
            }
        }
        return out
    }

    override fun events(fromEpoch: Long, toEpoch: Long, ids: Set<String>): List<DeviceEvent> {
        if (!hasAccess()) return emptyList()
        // Instances takes the range as two millisecond path segments, e.g. fromEpoch 1000 becomes
        // 1000000, and expands recurring events into one row per occurrence in that range.
        val uri = CalendarContract.Instances.CONTENT_URI.buildUpon().also {
            ContentUris.appendId(it, fromEpoch * 1000L)
            ContentUris.appendId(it, toEpoch * 1000L)
        }.build()
        val out = ArrayList<DeviceEvent>()
        val cursor = context.contentResolver.query(
            uri,
            arrayOf(
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.CALENDAR_ID,
            ),
            null, null, null,
        )
        cursor?.use {
            while (it.moveToNext()) {
                val calId = it.getLong(4).toString()
                // An empty ids set means no filter, so events from every calendar are kept.
                if (ids.isNotEmpty() && calId !in ids) continue
                out += DeviceEvent(
                    title = it.getString(0) ?: "（予定）",
                    startEpoch = it.getLong(1) / 1000L,
                    endEpoch = it.getLong(2) / 1000L,
                    allDay = it.getInt(3) == 1,
                    calendarId = calId,
                )
            }
        }
        return out
    }
}
