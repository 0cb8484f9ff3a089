/*
 * Opens the settings pages from the home gear, with no events and stored prefs that only skip the
 * tutorial and switch stats off. Each setting is then checked on screen and in the Prefs JSON that
 * the app writes to "settings". open taps rows in the order given, and tap waits for a clickable
 * node before clicking, so navigation does not race the clicks. backend.stub lets the stats test
 * count what reached the server.
 */
package pro.s3810.akibak.screens

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import pro.s3810.akibak.data.Prefs
import pro.s3810.android.akibak.MainActivity
import pro.s3810.stubs.PhoneCalendar

/** Job 11: the settings pages, opened from the home's gear. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val backend = BackendRule("""{"events": []}""", """{"tutorialDone": true, "stats": false}""")
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /** The settings as the app saved them ("prefs.demo" holds the preview's own). */
    private fun saved(key: String = "prefs.v1") = Json { ignoreUnknownKeys = true }.decodeFromString(Prefs.serializer(),
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, null)!!)
    private val prefs get() = saved()
    /**
     * Matches on the OnClick action's label; getOrElseNullable gives null when a node has no
     * OnClick, so such nodes never match.
     */
    private fun clickLabel(label: String) = SemanticsMatcher("click label $label") {
        it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == label
    }
    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }
    /**
     * Called with no rows it only opens the settings top; the final waitForIdle lets the last
     * screen settle before the checks.
     */
    private fun open(vararg rows: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("設定")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("設定")).performClick()
        rows.forEach { tap(it) }
        compose.waitForIdle()
    }

    @Test fun notifyOffHidesGroupsAndTimeSlotsAreStored() {
        open("通知", "通知してよい時間")
        compose.onNode(clickLabel("0時から2時")).performClick()
        tap("土日")
        compose.onNode(clickLabel("22時から24時")).performClick()
        compose.waitForIdle()
        // Both masks keep the 2032 part; the 0–2 slot adds bit 1 on weekdays and, after switching
        // to 土日, the 22–24 slot adds bit 2048, so each tap flips only its own bit.
        assertEquals(2032 or 1, prefs.slotsWeekday)
        assertEquals(2032 or 2048, prefs.slotsHoliday)
        // Back on the settings top the notification group rows are visible while notify is still
        // on.
        tap("設定")
        assertTrue(has("予定と締切"))
        tap("通知を受け取る")
        compose.waitForIdle()
        assertFalse(prefs.notify)
        // With notify off, all three group rows disappear and an explanation is shown in their
        // place.
        assertFalse(has("予定と締切") || has("推しの新着") || has("運営から"))
        assertTrue(has("オフのあいだは", substring = true))
    }

    @Test fun regionTogglesPrefectures() {
        open("よく行く地域")
        // The result [01] shows that 13 was already selected: the first tap adds 01 and the second
        // removes 13.
        compose.onNode(clickLabel("北海道")).performScrollTo().performClick()
        compose.onNode(clickLabel("東京都")).performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(listOf("01"), prefs.regions)
        tap("設定")
        // The summary lists the remaining prefecture followed by online.
        assertTrue(has("北海道・オンライン"))
    }

    @Test fun calendarImportListsPhoneCalendarsAndPicksOne() {
        // Installs two phone calendars with ids 1 and 2 and no events; picking 家族 must store its
        // id as the string "2".
        PhoneCalendar.install(listOf(PhoneCalendar.Calendar(1, "仕事"), PhoneCalendar.Calendar(2, "家族")), emptyList())
        open("カレンダーの取り込み")
        tap("いつもの予定を重ねる")
        compose.waitUntil(5_000) { has("家族") }
        assertTrue(has("仕事"))
        tap("家族")
        compose.waitForIdle()
        assertTrue(prefs.calendarImport)
        assertEquals(setOf("2"), prefs.calendarIds)
        tap("設定")
        // The summary counts the one chosen calendar.
        assertTrue(has("1件を重ねて表示"))
    }

    @Test fun statsOptInSendsAndOptOutStopsThePing() {
        open("利用状況の統計")
        // The sleep and the idle give any stray send time to arrive before the zero check with
        // stats off.
        Thread.sleep(1000); compose.waitForIdle()
        assertEquals(0, backend.stub.stats.size)
        tap("統計に協力する")
        // Opting in sends exactly one ping.
        compose.waitUntil(10_000) { backend.stub.stats.size == 1 }
        // The second tap opts out again; since the ID reset would resend if stats were on, a count
        // still at 1 shows that opting out stopped it.
        tap("統計に協力する")
        // 作り直した ID は送信済みの時刻も消すので、オンなら送り直すところ
        tap("統計用の ID を作り直す")
        Thread.sleep(1500); compose.waitForIdle()
        assertEquals(1, backend.stub.stats.size)
        assertFalse(prefs.stats)
    }

    @Test fun versionTapsUnlockDevMenuAndTutorialRestarts() {
        open()
        // Six taps are not enough, and the seventh unlocks the menu.
        repeat(6) { tap("バージョン") }
        compose.waitForIdle()
        assertFalse(has("開発者メニュー"))
        tap("バージョン")
        compose.waitForIdle()
        assertTrue(prefs.devMenu)
        assertTrue(has("開発者メニュー"))
        tap("そのほか")
        tap("はじめの案内をもう一度見る")
        // Restarting the tutorial shows its skip button and clears tutorialDone in the store.
        compose.waitUntil(5_000) { has("スキップ") }
        assertFalse(prefs.tutorialDone)
    }

    @Test fun licencesLoadBothFontTexts() {
        open("そのほか", "ライセンス")
        tap("Dela Gothic One")
        tap("DotGothic16")
        // Expanding both fonts must give two nodes that contain "Upstream-Name", one for each
        // licence text.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Upstream-Name", substring = true)).fetchSemanticsNodes().size == 2 }
    }
}
