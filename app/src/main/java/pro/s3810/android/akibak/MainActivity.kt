/*
 * The single activity hosts the Compose App and routes incoming intents: SSO callbacks first, then
 * notification taps, then the store-screenshot extra. A null savedInstanceState marks a fresh
 * launch, so a recreated activity does not replay its launch intent.
 */
package pro.s3810.android.akibak

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import pro.s3810.akibak.App
import pro.s3810.akibak.demo.StoreShot
import pro.s3810.akibak.platform.AndroidSsoHost
import pro.s3810.akibak.platform.PushBridge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        AndroidSsoHost.attach(this)
        if (savedInstanceState == null) AndroidSsoHost.onIntent(intent)
        if (savedInstanceState == null) handlePush(intent) // プロセス復帰時の再配信は無視
        // ストア用スクショ撮影の指定（AppStore が作られる setContent より前に）
        if (savedInstanceState == null) StoreShot.start(intent.getStringExtra("store_shot"))
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent, so later reads see this one rather than
        // the original launch intent.
        setIntent(intent)
        // An intent that the SSO host consumes is not also treated as a notification tap.
        if (AndroidSsoHost.onIntent(intent)) return
        handlePush(intent)
    }

    // 毎回再attach/resume
    override fun onResume() {
        super.onResume()
        AndroidSsoHost.attach(this)
        AndroidSsoHost.onResume()
    }

    override fun onPause() {
        // Pauses the SSO host before the superclass call, the reverse of the order used in
        // onResume.
        AndroidSsoHost.onPause()
        super.onPause()
    }

    /** 通知タップを共通の PushBridge へ */
    private fun handlePush(intent: Intent?) {
        // pushOpen always returns seven entries in fixed order, so indices 0–6 are screen, event,
        // agency, talent, news_id, work and url. The let runs for every non-null intent, even when
        // all seven entries are null.
        intent?.pushOpen()?.let {
            PushBridge.onOpen(it[0], it[1], it[2], it[3], it[4], it[5], it[6])
        }
    }
}
