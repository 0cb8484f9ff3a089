/*
 * Schedules reminders as wake-up broadcast alarms to ReminderReceiver, and replaces the whole set
 * on each replaceAll call. The ids scheduled last time are kept in shared preferences so that the
 * next call can cancel them first.
 */
package pro.s3810.akibak.platform

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

class AndroidNotifier(private val context: Context) : Notifier {

    override fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    override fun replaceAll(items: List<Reminder>) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)

        // 前回登録したものを解除してから張り直す
        val previous = prefs.getStringSet("ids", emptySet())!!
        // Cancelling only needs a matching PendingIntent, and matching ignores extras, so empty
        // title and body still find the alarm through its action and request code.
        for (id in previous) am.cancel(pending(id, "", ""))

        val now = System.currentTimeMillis() / 1000L
        // Keeps only items more than 5 seconds ahead, earliest first, up to 60; with 80 future
        // items, the latest 20 are not scheduled.
        val upcoming = items
            .filter { it.atEpoch > now + 5 }
            .sortedBy { it.atEpoch }
            .take(60)

        for (r in upcoming) {
            am.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                r.atEpoch * 1000L,
                pending(r.id, r.title, r.body),
            )
        }
        prefs.edit().putStringSet("ids", upcoming.map { it.id }.toSet()).apply()
    }

    /**
     * The action holds the id, so each reminder gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes title and body when an id is scheduled again.
     */
    private fun pending(id: String, title: String, body: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction("pro.s3810.akibak.REMINDER.$id")
            .putExtra("id", id)
            .putExtra("title", title)
            .putExtra("body", body)
        return PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
