/*
 * Drives the account screen end to end. The backend rule seeds one device oshi and starts before
 * MainActivity. Each test opens settings › アカウント, starts a login and checks the on-screen message
 * against the backend's accounts, sessions and synced maps. Google login goes through a registered
 * credential. LINE and Apple go through a browser URL that browse() hands back to the activity.
 * The sync checks compare local AppStore oshi and regions with the server document, key by key,
 * under a newer-wins rule.
 */
package pro.s3810.akibak.screens

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.s3810.akibak.BackendRule
import pro.s3810.akibak.data.AppStore
import pro.s3810.android.akibak.MainActivity
import pro.s3810.stubs.BackendStub
import pro.s3810.stubs.GoogleCredentialProvider
import pro.s3810.stubs.WebLoginBrowser

/** Jobs 12 and 20: 設定 › アカウント — Google / LINE login with the merge, sync, link/unlink, logout, delete, state check, browser closed. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    // この端末の推し（ポケカ、stamp 1000）
    private val backend = BackendRule("""{"events": []}""", """{"tutorialDone": true, "oshi": [
        {"key": "game:poc", "name": "ポケカ", "color": 4293107720, "tier": "oshi"}], "oshiStamps": {"game:poc": 1000}}""")
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The backend is the outer rule, so it is set up before the activity launches and torn down
     * after it closes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)
    /**
     * These are getters, read on each use, because at construction the rules have not yet run and
     * the stub, application and Koin graph are not ready.
     */
    private val stub get() = backend.stub
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = GlobalContext.get().get<AppStore>()

    /**
     * Polls for up to 15 s for a node whose text equals this string; on timeout it fails the test
     * instead of returning false.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for a clickable node with the text, then scrolls it into view before clicking, because
     * account rows can sit below the fold; onNode fails if two clickable nodes match.
     */
    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }
    /**
     * Clicks the copy inside a dialog, so a confirm button is not confused with the row of the
     * same label that opened the dialog.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    private fun json(s: String) = Json.parseToJsonElement(s).jsonObject
    /**
     * Maps each oshi key of a synced document to its level, with null for a missing level; the
     * cast throws when the document or its oshi array is absent.
     */
    private fun levels(doc: JsonObject?) = (doc?.get("oshi") as JsonArray).associate {
        it.jsonObject["key"]!!.jsonPrimitive.content to it.jsonObject["level"]?.jsonPrimitive?.content
    }

    /**
     * Returns only once the signed-out LINE button shows, so every test starts from the logged-out
     * account screen.
     */
    private fun openAccount() {
        waitFor("ホーム")
        compose.onNode(hasContentDescription("設定")).performClick()
        tap("アカウント")
        waitFor("LINE でログイン")
    }

    /** ブラウザ（Custom Tabs）が開かれるのを待って、その URL を返す。 */
    private fun browserUrl(): String {
        // Peeking leaves the started intent queued; the next line takes it off, so a later call
        // waits for the next browser launch.
        compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
        return shadowOf(app).nextStartedActivity.data.toString()
    }
    // MainActivity は戻りを setIntent するが、ActivityScenario は始めた intent で Activity を見分ける（閉じられなくなる）ので戻す
    private fun browse(url: String) = compose.runOnUiThread {
        val launch = compose.activity.intent
        WebLoginBrowser.open(compose.activity, url)
        compose.activity.intent = launch
    }

    @Test fun googleLoginMergesThenSyncKeepsNewerAndLogsOut() {
        // サーバーに同じ Google の人のアカウントと、遊戯王の推し・地域 27 の設定がある
        val token = stub.session("google", "g1")
        // Creates a session only to learn g1's account id, then removes it, so the only session
        // left later is the one the app's login creates.
        val id = stub.sessions.remove(token)!!
        stub.synced[id] = json("""{"oshi": [{"key": "game:ygo", "level": "yuru", "color": 4287253462, "updated_at": 2000, "name": "遊戯王"}],
            "prefs": {"regions": ["27"], "updated_at": 3000}}""")
        // The credential's ID token names g1, so the Google button signs in to the seeded account.
        GoogleCredentialProvider.register(app, idToken = BackendStub.idToken("g1"))
        openAccount()
        tap("Google でログイン")
        waitFor("ログインしたよ。この端末の推し1件もアカウントに入れて、そろえたよ")
        // 合算：両方の推しが両側に、設定はサーバーのもの
        assertEquals(setOf("game:poc", "game:ygo"), store.current.oshi.map { it.key }.toSet())
        assertEquals(listOf("27"), store.current.regions)
        // Upload happens after the message, so the test polls: ygo keeps its server level yuru,
        // and poc arrives with level oshi from its local tier.
        compose.waitUntil(15_000) { levels(stub.synced[id]) == mapOf("game:ygo" to "yuru", "game:poc" to "oshi") }

        // サーバーで遊戯王が後から外され、ポケカは古い変更；この端末では地域を後から変えた → 新しいほうが勝つ
        stub.synced[id] = json("""{"oshi": [{"key": "game:ygo", "level": null, "updated_at": 5000},
            {"key": "game:poc", "level": "kininaru", "updated_at": 500}], "prefs": {"regions": ["27"], "updated_at": 3000}}""")
        // This regions edit is made after the server prefs' updated_at of 3000, so the sync below
        // is expected to push 13 and 14 up rather than take 27.
        store.edit { it.copy(regions = listOf("13", "14")) }
        tap("今すぐそろえる")
        waitFor("そろえたよ")
        // ygo's removal at 5000 is newer, so it drops locally; poc's server change at 500 is older
        // than the local stamp 1000, so local oshi wins and is written back.
        assertEquals(listOf("game:poc"), store.current.oshi.map { it.key })
        assertEquals("oshi", levels(stub.synced[id])["game:poc"])
        assertEquals("[\"13\",\"14\"]", stub.synced[id]!!["prefs"]!!.jsonObject["regions"].toString())

        tap("ログアウト")
        waitFor("ログアウトしたよ。この端末の推しと設定はそのまま残るよ")
        waitFor("Google でログイン")
        // Logout ends the server session but leaves the device's oshi in place.
        assertTrue(stub.sessions.isEmpty())
        assertEquals(listOf("game:poc"), store.current.oshi.map { it.key })
    }

    @Test fun lineLoginLinkUnlinkDelete() {
        openAccount()
        tap("LINE でログイン")
        // Handing the browser URL back completes the login as line-user, the only identity checked
        // on the new account.
        browse(browserUrl())
        waitFor("ログインしたよ。この端末の推し1件もアカウントに入れて、そろえたよ")
        val account = stub.accounts.values.single()
        assertEquals(mapOf("line" to "line-user"), account.identities)

        // Google・Apple・LINE の順。Apple をつなぐ（ブラウザ経由）
        waitFor("つなぐ")
        // With the Google, Apple, LINE order, index 1 is Apple because Google's つなぐ comes first.
        compose.onAllNodes(hasText("つなぐ") and hasClickAction())[1].performClick()
        browse(browserUrl())
        waitFor("Appleをつないだよ。次からAppleでもこのアカウントにログインできるよ")
        assertEquals(setOf("line", "apple"), account.identities.keys)

        // Apple sits above LINE, so the first 外す is Apple's; the dialog then asks for a second 外す.
        compose.onAllNodes(hasText("外す") and hasClickAction())[0].performClick()
        inDialog("外す")
        waitFor("Appleを外したよ。Appleではこのアカウントにログインできなくなったよ")
        assertEquals(setOf("line"), account.identities.keys)

        tap("アカウントを削除")
        inDialog("削除する")
        waitFor("アカウントを削除したよ")
        waitFor("LINE でログイン")
        // Deletion removes the account and its session, and the screen returns to the signed-out
        // state.
        assertTrue(stub.accounts.isEmpty() && stub.sessions.isEmpty())
    }

    @Test fun returnWithOtherStateIsRejected() {
        openAccount()
        tap("LINE でログイン")
        // 戻りの state がこのログインのものでない
        browse(browserUrl().replace(Regex("([?&])state=[^&]*"), "$1state=other"))
        waitFor("ログインの確認が合わなかったよ。もう一度ためしてね")
        assertTrue(stub.sessions.isEmpty())
        // After the rejection, no session exists and the button is enabled again, so the user can
        // retry.
        compose.onNode(hasText("LINE でログイン")).assertIsEnabled()
    }

    @Test fun closingTheBrowserCancelsTheWait() {
        openAccount()
        tap("LINE でログイン")
        // The URL is taken but never handed back, so the login stays pending and the LINE button
        // is disabled.
        browserUrl()
        val line: SemanticsNodeInteraction = compose.onNode(hasText("LINE でログイン"))
        line.assertIsNotEnabled()
        // ブラウザを閉じて戻る（リダイレクト無しの resume）
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Advances the main looper 1.6 s so delayed work posted on resume can run before the
        // enabled check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        // assertIsEnabled throws while disabled; runCatching turns it into a condition that
        // waitUntil can poll.
        compose.waitUntil(15_000) { runCatching { line.assertIsEnabled() }.isSuccess }
        assertTrue(stub.sessions.isEmpty())
    }
}
