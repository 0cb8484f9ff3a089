/*
 * Holds the current activity and the single in-flight web sign-in waiter for AndroidSso, linking
 * activity callbacks to a suspended openWebAuth. It expects the activity to forward attach,
 * onIntent for incoming links, onPause and onResume. begin runs before the browser opens. The
 * waiter completes with the callback URI on redirect, or with null when it is replaced, abandoned,
 * or the app resumes without a redirect.
 */
package pro.s3810.akibak.platform

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference

import kotlinx.coroutines.CompletableDeferred

/**
 * Apple / web OAuth のリダイレクト受け渡し用ホスト。
 *
 * - カスタムタブを開く前に [begin] で待ち受けを作り、リダイレクト受信で [onIntent] が埋める
 * - [abandon]（開けなかった）、完了済み/無し、利用者がブラウザを閉じて resume → null（取消）
 */
object AndroidSsoHost {
    private val main = Handler(Looper.getMainLooper())

    private var activity: WeakReference<Activity>? = null
    private var pending: CompletableDeferred<Uri?>? = null
    private var resumed = false

    fun attach(a: Activity) { activity = WeakReference(a) }
    internal fun activity(): Activity? = activity?.get()

    /** カスタムタブを開く直前に呼ぶ。前の待ち受けは取消。 */
    internal fun begin(): CompletableDeferred<Uri?> {
        pending?.complete(null)
        return CompletableDeferred<Uri?>().also { pending = it }
    }

    /** カスタムタブを開けなかった時の後始末。 */
    internal fun abandon(d: CompletableDeferred<Uri?>) {
        if (pending === d) {
            d.complete(null)
            pending = null
        }
    }

    fun onIntent(intent: Intent?): Boolean {
        val uri = intent?.data ?: return false
        // Only an exact match on the part before any query string counts, so other deep links
        // return false.
        if (uri.toString().substringBefore('?') != AUTH_CALLBACK) return false
        pending?.complete(uri)
        pending = null
        return true
    }

    fun onPause() { resumed = false }

    /**
     * onResume はカスタムタブを閉じた時のほかにも呼ばれるので、短く遅延して
     * まだ同じ待ち受けが残っていて resume 中なら取消とする。
     */
    fun onResume() {
        resumed = true
        val d = pending ?: return
        main.postDelayed({
            // If onIntent handled a redirect within the delay, pending has changed and this check
            // skips; a pause in between also keeps the waiter.
            if (pending === d && resumed) {
                d.complete(null)
                pending = null
            }
        }, 1500L)
    }
}
