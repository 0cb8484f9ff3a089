/*
 * Launches MainActivity against BackendRule's stub loaded with the shared sample JSON and waits
 * for the home tab. It then draws the decor view into a bitmap and writes it as a PNG under
 * target/screenshots.
 */
package pro.s3810.akibak

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import pro.s3810.android.akibak.MainActivity

/** The start: AkibaKApp, then MainActivity showing App() against the backend stand-in's sample data; saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * The relative path only resolves when the working directory sits beside the stubs folder.
     */
    private val backend = BackendRule(File("../stubs/sample.json").readText())
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test fun startsOnHome() {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("ホーム")).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        // Waiting, sleeping and waiting again lets late content settle before the capture.
        Thread.sleep(1500)
        compose.waitForIdle()
        lateinit var bitmap: Bitmap
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Drawn on the UI thread; NATIVE graphics mode makes the draw produce real pixels.
            view.draw(Canvas(bitmap))
        }
        val file = File("target/screenshots/home.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
