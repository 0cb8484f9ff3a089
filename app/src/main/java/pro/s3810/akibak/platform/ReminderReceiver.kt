/*
 * Builds and posts a notification from the intent's title, body and id extras, creating the
 * reminders channel on API 26+ and attaching a tap action only if a launch intent exists.
 */
package pro.s3810.akibak.platform

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/** Posts a reminder notification when its alarm fires. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without a notification manager, the broadcast is dropped.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating an existing channel is harmless, so this runs on every broadcast.
            nm.createNotificationChannel(
                NotificationChannel("reminders", "予定と締切", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        // Tapping the reminder opens the app's launcher activity.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pending = open?.let {
            // FLAG_IMMUTABLE is required when targeting API 31+, and request code 0 means every
            // reminder reuses the same PendingIntent.
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, "reminders")
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
            )
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("body"))
            .setStyle(Notification.BigTextStyle().bigText(intent.getStringExtra("body")))
            .setAutoCancel(true)
            .apply { if (pending != null) setContentIntent(pending) }
            .build()
        // Hashing the reminder id means a repeated id replaces its earlier notification, while
        // reminders without an id all share id 0.
        nm.notify(intent.getStringExtra("id")?.hashCode() ?: 0, notification)
    }
}
