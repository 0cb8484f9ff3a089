/*
 * Sets up process-wide state once at app start, in a fixed order: blank API keys, a Google web
 * client ID (kept only if it ends with the client-ID suffix), Koin, the flavor's site and channel,
 * the push channels, and then a push token request.
 */
package pro.s3810.android.akibak

import android.app.Application
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.Dev0Keys
import pro.s3810.akibak.di.initKoinAndroid
import pro.s3810.akibak.platform.SsoConfig

class AkibaKApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiTarget.keys = Dev0Keys.of("", "")
        // Web クライアントIDの形でなければ空
        SsoConfig.googleWebClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".trim()
            .takeIf { it.endsWith(".apps.googleusercontent.com") } ?: ""
        initKoinAndroid(this)
        installFlavor(this) // 色萌え flavor のSite＋通知チャンネル
        createPushChannels(this)
        fetchPushToken()
    }
}
