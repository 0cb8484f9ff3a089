/*
 * Plugs the 色萌え flavor into the shared code. It sets Extras.site, and on Android 8.0 and later it
 * registers the "iro" channel that PushService uses for messages whose screen is "iro".
 */
package pro.s3810.android.akibak

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import pro.s3810.akibak.Extras
import pro.s3810.android.akibak.iro.IroSite

const val IRO_CHANNEL = "iro"

/** flavor別の拡張点を本体へ流し込む。 */
fun installFlavor(app: Application) {
    // Overwrites whatever Extras.site held before; AkibaKApp.onCreate calls this once per process.
    Extras.site = IroSite(app)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // If there is no notification manager, the channel is skipped without error. Below API 26
        // channels do not exist, so nothing is created there.
        val nm = app.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(
                IRO_CHANNEL,
                "色萌えの推しの新作",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "色萌えで推しに選んだ人・サークルの新作。ロック画面では中身を出しません"
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE // 推し名はロック画面に出さない
            },
        )
    }
}
