package pro.s3810.akibak

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.demo.StoreShot
import pro.s3810.akibak.platform.PushBridge
import pro.s3810.stubs.BackendStub

/**
 * Starts the backend stand-in with the test's [data] and points the app at it (`akibak.host`);
 * [prefs] (a Prefs JSON) is stored as the app's saved settings before it starts. Afterwards it stops
 * the stand-in and Koin and clears the process-wide state the app keeps. Use it as the outer rule.
 */
class BackendRule(private val data: String, private val prefs: String? = """{"tutorialDone":true}""") : ExternalResource() {
    lateinit var stub: BackendStub

    override fun before() {
        stub = BackendStub(data)
        System.setProperty("akibak.host", stub.start())
        if (prefs != null) {
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("prefs.v1", prefs).commit()
        }
    }

    override fun after() {
        stub.stop()
        System.clearProperty("akibak.host")
        stopKoin()
        Demo.on = false
        ApiTarget.keys = null
        ApiTarget.set(Endpoint.Prod)
        PushBridge.consumeOpen()
        StoreShot.start(null)
    }
}

/** A node whose click action carries [label] (the app's onClickLabel). */
fun clickLabel(label: String) = SemanticsMatcher("click label $label") {
    it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label
}
