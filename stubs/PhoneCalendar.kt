// Stand-in for: the phone's own calendar, i.e. the system Calendar Provider (CalendarContract,
// authority com.android.calendar), holding the calendars and events a test gives it. It answers only
// what AndroidDeviceCalendar queries: Calendars.CONTENT_URI (_ID, CALENDAR_DISPLAY_NAME, ACCOUNT_NAME)
// and Instances.CONTENT_URI/{beginMillis}/{endMillis} (TITLE, BEGIN, END, ALL_DAY, CALENDAR_ID),
// the latter giving the events that overlap the range. install() registers it in Robolectric and,
// unless told otherwise, grants READ_CALENDAR as the user would.
package pro.s3810.stubs

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object PhoneCalendar {
    /** A calendar of the phone (an account's calendar). */
    class Calendar(val id: Long, val name: String, val account: String = "me@example.com")
    /** One event instance; [begin] and [end] in epoch milliseconds, as the provider keeps them. */
    class Event(val calendarId: Long, val title: String?, val begin: Long, val end: Long, val allDay: Boolean = false)

    @Volatile private var calendars: List<Calendar> = emptyList()
    @Volatile private var events: List<Event> = emptyList()

    /** Puts [calendars] and [events] on the phone and registers the provider; [granted] grants READ_CALENDAR. */
    fun install(calendars: List<Calendar>, events: List<Event>, granted: Boolean = true) {
        this.calendars = calendars
        this.events = events
        Robolectric.buildContentProvider(Provider::class.java).create(CalendarContract.AUTHORITY)
        if (granted) {
            shadowOf(ApplicationProvider.getApplicationContext<Application>())
                .grantPermissions(Manifest.permission.READ_CALENDAR)
        }
    }

    class Provider : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                           selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val path = uri.pathSegments
            return when {
                path.firstOrNull() == "calendars" -> rows(projection) { cursor ->
                    calendars.forEach { c ->
                        cursor.addRow(projection!!.map {
                            when (it) {
                                CalendarContract.Calendars._ID -> c.id
                                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME -> c.name
                                CalendarContract.Calendars.ACCOUNT_NAME -> c.account
                                else -> null
                            }
                        })
                    }
                }
                // instances/when/{begin}/{end}
                path.firstOrNull() == "instances" && path.size >= 4 -> rows(projection) { cursor ->
                    val from = path[2].toLong()
                    val to = path[3].toLong()
                    events.filter { it.begin < to && it.end > from }.forEach { e ->
                        cursor.addRow(projection!!.map {
                            when (it) {
                                CalendarContract.Instances.TITLE -> e.title
                                CalendarContract.Instances.BEGIN -> e.begin
                                CalendarContract.Instances.END -> e.end
                                CalendarContract.Instances.ALL_DAY -> if (e.allDay) 1 else 0
                                CalendarContract.Instances.CALENDAR_ID -> e.calendarId
                                else -> null
                            }
                        })
                    }
                }
                else -> throw IllegalArgumentException("PhoneCalendar: no stand-in for $uri")
            }
        }

        private fun rows(projection: Array<out String>?, fill: (MatrixCursor) -> Unit) =
            MatrixCursor(projection).also(fill)

        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}
