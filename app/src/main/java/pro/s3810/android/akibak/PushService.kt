/*
 * Turns FCM messages that carry a notification payload into local notifications. It picks a
 * channel from data["screen"], copies every data entry onto a MainActivity intent for pushOpen to
 * read back, and hides 色萌え content on the lock screen. New tokens go straight to PushBridge.
 */
package pro.s3810.android.akibak

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import pro.s3810.akibak.platform.PushBridge

class PushService : FirebaseMessagingService() {
    /**
     * FCM calls this when the token changes; fetchPushToken covers the token at app start.
     */
    override fun onNewToken(token: String) = PushBridge.onToken(token)

    override fun onMessageReceived(message: RemoteMessage) {
        // 表示はnotificationペイロードのみ（dataのみのメッセージは表示しない）。
        // タップ時は data の中身を Intent extra で返す（onOpen側）
        val notif = message.notification ?: return
        // Ensures the oshi and news channels exist before posting; the iro channel comes from
        // installFlavor.
        createPushChannels(this)
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // 通知ごとの要求コード＝notificationId
        val reqCode = (message.messageId ?: notif.body.orEmpty()).hashCode()
        val pi = PendingIntent.getActivity(
            this,
            reqCode,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .apply { message.data.forEach { (k, v) -> putExtra(k, v) } },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val iro = message.data["screen"] == "iro"
        val news = message.data["screen"] == "news"
        // For example, screen="iro" gives IRO_CHANNEL, screen="news" gives NEWS_CHANNEL, and a
        // missing or any other value gives OSHI_CHANNEL.
        val channelId = if (iro) IRO_CHANNEL else if (news) NEWS_CHANNEL else OSHI_CHANNEL
        // 色萌えはロック画面公開版を明示（中身は見せず存在だけ）
        val redactedPublic = if (iro) {
            val pb = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // Builders before API 26 take no channel ID.
                Notification.Builder(this, channelId) else Notification.Builder(this)
            pb.setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("新しいお知らせがあります")
                .build()
        } else null
        val note = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, channelId)
        } else {
            Notification.Builder(this)
        }
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(getColor(R.color.notify_accent))
            .setContentTitle(notif.title)
            .setContentText(notif.body)
            .setStyle(Notification.BigTextStyle().bigText(notif.body))
            .setAutoCancel(true)
            .setContentIntent(pi)
        // Only 色萌え notifications get the redacted public version; no visibility is set here for
        // the others.
        if (redactedPublic != null) note.setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(redactedPublic)
        // The notification ID equals the PendingIntent request code, so a repeated code replaces
        // the earlier notification.
        nm.notify(reqCode, note.build())
    }
}
