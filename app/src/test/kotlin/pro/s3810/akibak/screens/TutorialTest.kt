/*
 * Starts with no saved prefs, so MainActivity opens the tutorial; the test clicks through its
 * pages, answers the notification prompt itself and then reads back the Prefs JSON the app stored.
 * READ_CALENDAR is granted through Robolectric before the run, so only POST_NOTIFICATIONS is
 * requested, and the test delivers a denial to onRequestPermissionsResult on the UI thread. The
 * Config qualifier fixes a 411x891dp screen, and every click is made without scrolling.
 */
package pro.s3810.akibak.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pro.s3810.akibak.BackendRule
import pro.s3810.akibak.data.Gender
import pro.s3810.akibak.data.Prefs
import pro.s3810.android.akibak.MainActivity

/** Job 1: a fresh install shows the tutorial; the picks and both permission answers are stored and the tabs show. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TutorialTest {
    /**
     * prefs = null leaves nothing saved, which is what makes this a first run.
     */
    private val backend = BackendRule("""{"events": []}""", prefs = null)
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test fun firstRunStoresPicksAndShowsTabs() {
        // カレンダーは許可済み（その場で結果が返る）、通知はダイアログで断る。
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.READ_CALENDAR)
        compose.onNodeWithText("星守りんかです", substring = true).assertExists()
        compose.onNodeWithText("つぎへ").performClick()
        compose.onNodeWithText("ホロライブ").performClick()
        compose.onNodeWithText("ポケカ").performClick()
        // The button label counts two picks, which confirms that both were registered.
        compose.onNodeWithText("つぎへ（2つ選択中）").performClick()
        // The stored regions come out as [13, 27], so 13 was already selected and this tap adds
        // 27.
        compose.onNodeWithText("大阪府").performClick()
        compose.onNodeWithText("女性").performClick()
        compose.onNodeWithText("つぎへ").performClick()
        compose.onNodeWithText("通知を受け取る").performClick()
        // The shadow records the request code and the permissions asked for, and only the
        // notification permission is expected.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Robolectric shows no dialog here, so the denied result is handed to the activity
        // directly.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.onNodeWithText("カレンダーを取り込む").performClick()

        // The tutorial has finished once the home tab appears.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("ホーム")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("さがす").assertExists()
        // AppStore が保存した設定（SharedPreferences "settings" の prefs.v1）を読む。
        val saved = compose.activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("prefs.v1", null)!!
        val p = Json { ignoreUnknownKeys = true }.decodeFromString(Prefs.serializer(), saved)
        assertTrue(p.tutorialDone)
        // Picks are stored as typed keys, in the order they were tapped.
        assertEquals(listOf("agency:hololive", "game:poc"), p.oshi.map { it.key })
        assertEquals(listOf("13", "27"), p.regions)
        assertEquals(Gender.Female, p.gender)
        assertFalse(p.notify)
        assertTrue(p.calendarImport)
    }
}
