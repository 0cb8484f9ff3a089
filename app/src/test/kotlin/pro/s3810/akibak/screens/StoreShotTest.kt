package pro.s3810.akibak.screens

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.s3810.akibak.BackendRule
import pro.s3810.akibak.demo.Demo
import pro.s3810.android.akibak.MainActivity

// Job 18: store-screenshot staging. StoreShot hands out its overlay once per process, so each
// staging runs in its own class (Maven starts a fresh JVM per class).

private const val REAL_EVENT = "テスト用 秋の市"
private val DATA = """{"events": [{"id": "ev-t3", "kind": "akiba", "name": "$REAL_EVENT", "type": "other",
    "typeLabel": "イベント", "start": "{today+1}", "end": "{today+2}", "area": "東京都", "venue": "本町ホール",
    "url": "https://example.com/ev-t3", "akiba": true, "prefs": ["13"], "category": "town",
    "pages": {"moe": "https://example.com/e/ev-t3"}}]}"""
private const val PREFS = """{"tutorialDone": true, "stats": false, "marks": {"ev-t3": "Go"}}"""

/** Starts MainActivity as the launcher would, with the store_shot extra, and checks what it shows. */
private fun ComposeTestRule.launch(key: String, check: ComposeTestRule.() -> Unit) {
    val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("store_shot", key)
    ActivityScenario.launch<MainActivity>(intent).use { check() }
}
private fun ComposeTestRule.waitFor(text: String) =
    waitUntil(15_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
private fun ComposeTestRule.has(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

@RunWith(RobolectricTestRunner::class)
class StoreShotSheetTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(BackendRule(DATA, PREFS)).around(compose)

    /** "oshi-sheet": the oshi tab on the demo data, with 穂高イツキ's sheet open. */
    @Test fun opensTheOshiTabWithTheSheet() = compose.launch("oshi-sheet") {
        waitFor("この推しの予定")
        assertTrue(Demo.on)
        assertTrue(has("穂高イツキ"))
        assertTrue(has("推しをさがす"))
    }
}

@RunWith(RobolectricTestRunner::class)
class StoreShotScreenTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(BackendRule(DATA, PREFS)).around(compose)

    /** "detail": the demo concert's event page over the home tab. */
    @Test fun opensTheEventDetail() = compose.launch("detail") {
        waitFor("七宝ルル 1st Concert “PRISM TIDE”")
        assertTrue(Demo.on)
        assertTrue(has("公式の告知を見る"))
    }
}

@RunWith(RobolectricTestRunner::class)
class StoreShotUnknownTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(BackendRule(DATA, PREFS)).around(compose)

    /** An unknown key stages nothing: the home tab on the real data. */
    @Test fun unknownKeyDoesNothing() = compose.launch("settings") {
        waitUntil(15_000) {
            runCatching { onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(REAL_EVENT)) }.isSuccess
        }
        assertFalse(Demo.on)
        assertFalse(has("この推しの予定"))
    }
}
