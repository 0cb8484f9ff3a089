/*
 * Runs MainActivity under Robolectric against a BackendRule that serves one real event plus saved
 * settings in which the developer menu is already on, the endpoint is "dev0" and there is a push
 * id for each endpoint. Each test first scrolls the home list to the real event, which proves the
 * first load has finished. The saved and prefs helpers decode the Prefs JSON straight from the
 * "settings" SharedPreferences, so the checks test what was stored rather than what is drawn. The
 * RuleChain starts the backend before the activity launches and closes it after the activity.
 */
package pro.s3810.akibak.screens

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.s3810.akibak.BackendRule
import pro.s3810.akibak.clickLabel
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.Dev0Keys
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.platform.PushBridge
import pro.s3810.android.akibak.MainActivity

/** Jobs 11 and 17: the developer menu — preview mode (DemoData, fixed clock, prefs kept apart) and the endpoint switch. */
@RunWith(RobolectricTestRunner::class)
class PreviewTest {
    /**
     * The only real event, in prefecture 27; its name on the home list shows that real data, not
     * preview data, is loaded.
     */
    private val data = """{"events": [{"id": "ev-t3", "kind": "akiba", "name": "テスト用 秋の市", "type": "other",
        "typeLabel": "イベント", "start": "{today+1}", "end": "{today+2}", "area": "大阪府", "venue": "本町ホール",
        "url": "https://example.com/ev-t3", "akiba": false, "prefs": ["27"], "category": "town",
        "pages": {"moe": "https://example.com/e/ev-t3"}}]}"""
    /**
     * Regions ["27"] are the real baseline that preview mode must leave alone, and the two push
     * ids let the endpoint tests see which id is registered on the stub.
     */
    private val backend = BackendRule(data, """{"tutorialDone": true, "devMenu": true, "stats": false, "endpoint": "dev0",
        "regions": ["27"], "includeOnline": false, "marks": {"ev-t3": "Go"}, "pushId": "p-prod", "pushIdDev0": "p-dev0"}""")
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The backend is the outer rule so it is serving before createAndroidComposeRule launches
     * MainActivity.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /** The settings as the app saved them ("prefs.demo" holds the preview's own). */
    private fun saved(key: String = "prefs.v1") = Json { ignoreUnknownKeys = true }.decodeFromString(Prefs.serializer(),
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, null)!!)
    /**
     * This is a getter, so each read decodes the store again after the latest UI step; the !! in
     * saved throws if the key was never written.
     */
    private val prefs get() = saved()
    /**
     * fetchSemanticsNodes does not wait, so callers run waitForIdle or a waitUntil before
     * asserting on it.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { has(text) }
    /** Waits for the home list to load and scrolls it to [text]. */
    private fun home(text: String) = compose.waitUntil(15_000) {
        // performScrollToNode throws while the list is missing or lacks the node, so runCatching
        // turns that into false and the poll retries for up to 15 s.
        runCatching { compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText(text)) }.isSuccess
    }
    /**
     * hasClickAction picks the clickable node, because the same text can also appear on
     * non-clickable nodes, and performScrollTo brings it on screen before the click.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /**
     * Scrolls the first scrollable list to the gear, opens settings and then the given row;
     * preview mode's settings have no developer menu row, so its caller passes the banner row
     * instead.
     */
    private fun devMenu(row: String = "開発者メニュー") {
        compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasContentDescription("設定"))
        compose.onNode(hasContentDescription("設定")).performClick()
        tap(row)
    }

    /**
     * Turns preview on, checks that region edits go to "prefs.demo" and not "prefs.v1", sees the
     * calendar open on the fixed month, then turns preview off and checks that the real settings
     * and the real event are back.
     */
    @Test fun previewShowsDemoDataApartFromRealPrefsAndOffRestores() {
        home("テスト用 秋の市")
        devMenu()
        tap("撮影用の見本データを表示")
        compose.waitForIdle()
        assertTrue(Demo.on)
        tap("設定")
        assertTrue(has("見本データを表示中"))
        // 見本の設定は本物と別に保存される
        tap("よく行く地域")
        compose.onNode(clickLabel("北海道")).performClick()
        compose.waitForIdle()
        // One tap on 北海道 gives the preview list [01, 13], so 01 was added to a list that already
        // held 13, while the real list stays [27].
        assertEquals(listOf("01", "13"), saved("prefs.demo").regions)
        assertEquals(listOf("27"), prefs.regions)
        tap("設定")
        tap("戻る")
        // The home list now shows a demo event in place of the real one.
        home("ミルキーハーバー 2nd Anniversary POP UP SHOP")
        // カレンダーは固定の日付（2026/10/1）の月を開く
        compose.onNode(hasText("カレンダー") and isSelectable()).performClick()
        waitFor("2026年10月")

        // 見本の設定に開発者メニューの行はなく、案内の行から開く
        compose.onNode(hasText("ホーム") and isSelectable()).performClick()
        // The preview settings page is reached through its "見本データを表示中" row.
        devMenu("見本データを表示中")
        tap("撮影用の見本データを表示")
        compose.waitForIdle()
        assertFalse(Demo.on)
        tap("設定")
        // 大阪府 appears again because the real regions [27] are in use once more.
        assertTrue(has("大阪府"))
        assertEquals(listOf("27"), prefs.regions)
        tap("戻る")
        home("テスト用 秋の市")
    }

    /**
     * The stored endpoint is "dev0", but with no Dev0Keys set the app runs on Prod, rewrites the
     * stored value to "prod" and ignores a tap on dev0.
     */
    @Test fun withoutDev0KeysTheEndpointStaysProd() {
        home("テスト用 秋の市")
        // 保存されていた dev0 も鍵がなければ本番に戻る
        assertEquals(Endpoint.Prod, ApiTarget.current)
        assertEquals("prod", prefs.endpoint)
        devMenu()
        assertTrue(has("dev0 の鍵がこのビルドに入っていません"))
        tap("dev0")
        compose.waitForIdle()
        assertEquals(Endpoint.Prod, ApiTarget.current)
        assertTrue(has("いまの接続先：本番"))
        assertFalse(has("dev0（テスト環境）に接続中"))
    }

    /**
     * The keys are set after launch, and a push token is then supplied so the device registers
     * under the prod id before the switch.
     */
    @Test fun withDev0KeysTheEndpointSwitchesAndReRegisters() {
        home("テスト用 秋の市")
        ApiTarget.keys = Dev0Keys("client", "secret")
        PushBridge.onToken("fcm-token")
        // Waiting for "p-prod" first means the final check shows the switch removed a registration
        // that really existed.
        compose.waitUntil(30_000) { "p-prod" in backend.stub.devices.keys }
        devMenu()
        tap("dev0")
        waitFor("dev0（テスト環境）に接続中")
        assertEquals(Endpoint.Dev0, ApiTarget.current)
        assertEquals("dev0", prefs.endpoint)
        // The switch has to register the dev0 id and also remove the prod id from the stub.
        compose.waitUntil(30_000) { "p-dev0" in backend.stub.devices.keys && "p-prod" !in backend.stub.devices.keys }
    }
}
