/*
 * Drives MainActivity against BackendRule's stub with one event from an agency held at the
 * kininaru tier. The reminder test marks that event go from the calendar and checks that the
 * AlarmManager shadow's alarms match the id set stored in the reminders preferences. It then fires
 * one alarm to read its notification, and unmarks to see both emptied. The stats test reads the
 * uploads the stub records and expects exactly one across an activity recreate and a switch to
 * demo mode.
 */
package pro.s3810.akibak

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pro.s3810.akibak.data.AppStore
import pro.s3810.android.akibak.MainActivity

/** Jobs 13 (reminders: marks → AlarmManager → ReminderReceiver) and 16 (usage stats). */
@RunWith(RobolectricTestRunner::class)
class ReminderStatsTest {
    /**
     * The deadline is five days out. The two regions and the cv oshi in the prefs are what the
     * stats test checks against.
     */
    private val backend = BackendRule(
        """{"events": [{"id": "ev-a", "kind": "event", "name": "春のアキバ祭", "typeLabel": "祭り", "agency": "kk",
            "start": "{today}", "end": "{today+1}", "area": "東京都", "url": "https://example.com/a",
            "pages": {"moe": "https://example.com/e/a"}, "deadlines": [{"label": "一般申込", "date": "{today+5}"}]}]}""",
        """{"tutorialDone": true, "statsId": "st-1", "regions": ["13", "27"], "gender": "Female",
            "oshi": [{"key": "agency:mh", "name": "M", "color": 4293811351},
                {"key": "agency:kk", "name": "K", "color": 4293811351, "tier": "kininaru"}, {"key": "cv:月見里 しの", "name": "し", "color": 4293811351}]}""",
    )
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    private fun waitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun goMarkSchedulesRemindersThatPostAndUnmarkCancels() {
        // 気になるの推しの事務所：カレンダーの「マイ」に出るが、印を付けるまで通知は張らない
        waitText("カレンダー")
        compose.onAllNodes(hasText("カレンダー")).onFirst().performClick()
        waitText("春のアキバ祭")
        compose.onAllNodes(hasText("春のアキバ祭")).onFirst().performScrollTo().performClick()
        // 「行く」の印のボタン（カレンダーの凡例にも同じ字がある）
        val go = hasText("行く") and hasClickAction()
        compose.waitUntil(15_000) { compose.onAllNodes(go).fetchSemanticsNodes().isNotEmpty() }
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Before the mark, the kininaru agency's event has scheduled nothing.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        compose.onNode(go).performScrollTo().performClick()

        // Re-read on every call, since the stored set changes as reminders are set and cleared.
        val ids = { context.getSharedPreferences("reminders", Context.MODE_PRIVATE).getStringSet("ids", emptySet())!! }
        compose.waitUntil(10_000) { alarms.scheduledAlarms.isNotEmpty() }
        compose.waitForIdle()
        // the deadline's two reminders lie ahead whatever the hour; the day-before one is past
        val due = ids().filter { it.startsWith("dl-ev-a-") }
        // A deadline at today+5 puts the three-day reminder at today+2 and the one-day reminder at
        // today+4. Both fall at 08:00 JST, the timing DataRulesTest checks, so both stay ahead at
        // any hour.
        assertEquals(2, due.size)
        // Set equality: each stored id has an alarm whose intent carries it as the id extra, and
        // no alarm carries another id.
        assertEquals(ids(), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("id") }.toSet())

        val three = alarms.scheduledAlarms.first { shadowOf(it.operation).savedIntent.getStringExtra("id")!!.endsWith("-3") }
        // Firing sends the alarm's PendingIntent. Idling the main looper lets the receiver run and
        // post before the notification is read.
        alarms.fireAlarm(three)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("締切まであと3日", posted.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT)!!.startsWith("春のアキバ祭：一般申込（"))

        // 行く をもう一度押すと外れ、張った通知も消える
        compose.onNode(go).performScrollTo().performClick()
        // The unmark must cancel every alarm and clear the stored ids.
        compose.waitUntil(10_000) { alarms.scheduledAlarms.isEmpty() }
        compose.waitForIdle()
        assertTrue(ids().isEmpty())
    }

    @Test fun statsSentOnceAfterTutorialAndNeverInPreview() {
        val stats = backend.stub.stats
        compose.waitUntil(15_000) { stats.isNotEmpty() }
        val sent = stats.single()
        // JsonPrimitive strings print with their quotes, hence the trim.
        assertEquals("st-1", sent["id"]!!.toString().trim('"'))
        assertEquals("""["13","27"]""", sent["prefs"].toString())
        // ASMR keys stay out of the stats
        assertEquals("""["agency:mh","agency:kk"]""", sent["oshi"].toString())
        // The stored Female is sent lower-cased.
        assertEquals("female", sent["gender"]!!.toString().trim('"'))

        // a restart within 20 h sends nothing
        compose.activityRule.scenario.recreate()
        waitText("ホーム")
        // The sleep gives any stray upload time to reach the stub before the count is checked.
        Thread.sleep(1500)
        compose.waitForIdle()
        assertEquals(1, stats.size)

        // preview mode: its own prefs (never sent) do not send either
        val store = GlobalContext.get().get<AppStore>()
        compose.runOnUiThread { store.setDemo(true) }
        compose.waitForIdle()
        Thread.sleep(1500)
        compose.waitForIdle()
        // Demo prefs have stats on and the tutorial done, yet statsSentAt stays 0 and no upload is
        // added.
        assertTrue(store.current.demo && store.current.stats && store.current.tutorialDone)
        assertEquals(0L, store.current.statsSentAt)
        assertEquals(1, stats.size)
    }
}
