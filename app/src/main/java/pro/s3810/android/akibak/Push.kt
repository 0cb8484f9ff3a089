/*
 * Push helpers shared by the app and PushService. They create the 推し and news channels, request
 * the FCM token for PushBridge, and read a tapped notification's extras back in a fixed key order
 * that matches the data keys PushService copies into the intent.
 */
package pro.s3810.android.akibak

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import pro.s3810.akibak.platform.PushBridge

/** 推しの新着チャンネル。 */
const val OSHI_CHANNEL = "oshi"

/** 推しの新着と運営からのお知らせの通知チャンネルを作る。 */
fun createPushChannels(context: Context) {
    // Channels exist only from API 26, so below that this does nothing. Creating a channel ID that
    // already exists is allowed, so this can run at every app start and on every message.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(OSHI_CHANNEL, "推しの新着", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "推しに選んだ事務所・ジャンルの新しいイベント・グッズ・申し込みの受付"
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(NEWS_CHANNEL, "運営からのお知らせ", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "メンテナンス・アップデートなど、アキバ系.net の運営からのお知らせ"
            },
        )
    }
}

/** 運営からのお知らせチャンネル。 */
const val NEWS_CHANNEL = "news"

/** FCMトークンを取得して PushBridge へ渡す（失敗は無視）。 */
fun fetchPushToken() {
    // runCatching only catches exceptions thrown while getting the instance or adding the
    // listener. If the token task fails, the listener is simply never called.
    runCatching {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { PushBridge.onToken(it) }
    }
}

/** 通知タップの引数取り出し。[screen,event,agency,talent,news_id,work,url] */
fun Intent.pushOpen(): List<String?> =
    listOf("screen", "event", "agency", "talent", "news_id", "work", "url").map { getStringExtra(it) }
