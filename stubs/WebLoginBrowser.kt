// Stand-in for: the browser (Custom Tabs) in the Apple / LINE web login. It opens the URL the app
// launched against the backend stand-in's /auth/login, which answers with a redirect to redirect_uri
// carrying code and state, and hands that redirect to MainActivity as the new intent, as Android
// does when the browser follows the app's callback link.
package pro.s3810.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

object WebLoginBrowser {
    /**
     * [url] は アプリが開いた URL（Robolectric が次に始めた Activity として記録する Custom Tabs の
     * intent の data）。戻りのリダイレクトを [activity] の onNewIntent へ渡し、その intent を返す。
     */
    fun open(activity: Activity, url: String): Intent {
        // 連携の開始 URL は https（アプリが https しか受けない）。代役のサーバーは http なので http で開く
        val conn = URL(url.replaceFirst("https://", "http://")).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        val location = try {
            conn.getHeaderField("Location")
                ?: error("/auth/login did not redirect (HTTP ${conn.responseCode})")
        } finally {
            conn.disconnect()
        }
        val back = Intent(Intent.ACTION_VIEW, Uri.parse(location))
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setPackage(activity.packageName)
        // MainActivity は singleTask なので、戻りは onNewIntent に届く
        Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
            .apply { isAccessible = true }
            .invoke(activity, back)
        return back
    }
}
