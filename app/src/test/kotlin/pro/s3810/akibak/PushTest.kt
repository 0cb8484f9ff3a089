/*
 * Runs PushService and MainActivity under Robolectric against BackendRule's BackendStub. The prefs
 * give the device the push id dev-1, which every stub lookup here uses. The token test calls
 * onNewToken, then edits AppStore and reads what the stub recorded for dev-1 after each edit. The
 * message test feeds RemoteMessages into onMessageReceived, reads the shadow NotificationManager
 * and replays each tap intent into the running activity. Both tests wait for the home tab before
 * taking AppStore from Koin's global context, and every service built here is destroyed after the
 * test.
 */
package pro.s3810.akibak

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.Tier
import pro.s3810.android.akibak.MainActivity
import pro.s3810.android.akibak.PushService

/** Jobs 14 (push registration) and 15 (push message and tap), from PushService through App. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * One event two days ahead, one agency with one talent, and one news item, all of which the
     * taps are expected to open. The single oshi in the prefs has no tier, yet the token test
     * expects it to be sent with tier oshi.
     */
    private val backend = BackendRule(
        """{"events": [{"id": "ev-p", "kind": "event", "name": "秋葉原ライブ", "typeLabel": "ライブ", "start": "{today+2}",
              "end": "{today+2}", "area": "東京都", "url": "https://example.com/p", "pages": {"moe": "https://example.com/e/p"}}],
            "agencies": [{"slug": "mh", "name": "ミルキーハーバー", "desc": "港町の事務所", "color": "#3F7FE0", "site": "https://example.com/mh",
              "groups": [{"name": "1期生", "talents": [{"slug": "ruru", "name": "七宝ルル", "reading": "しっぽう るる"}]}]}],
            "news": [{"id": "n1", "title": "メンテナンス", "body": "一行目\n二行目", "published_at": "{today-1}T09:00:00+09:00"}]}""",
        """{"tutorialDone": true, "pushId": "dev-1", "regions": ["13", "online"], "slotsWeekday": 7,
            "oshi": [{"key": "agency:mh", "name": "M", "color": 4293811351}]}""",
    )
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Backend outermost: the stub host and saved prefs exist before the compose rule launches
     * MainActivity. On teardown the activity closes before the stub and Koin stop.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun waitText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private val services = mutableListOf<ServiceController<PushService>>()
    private fun service() = Robolectric.buildService(PushService::class.java).also { services += it }.create().get()
    @After fun stopServices() = services.forEach { it.destroy() }

    /**
     * Keys of the oshi list the stub last recorded for dev-1, in sent order. Empty when the device
     * is absent or its payload holds no oshi list.
     */
    private fun sentOshi() = (backend.stub.devices["dev-1"]?.payload?.get("oshi") as? List<*>).orEmpty()
        .map { (it as JsonObject)["key"]!!.jsonPrimitive.content }

    @Test fun tokenRegistersTheSetAndChangesResendOrDelete() {
        waitText("ホーム")
        val store = GlobalContext.get().get<AppStore>()
        service().onNewToken("tok-1")
        // Registration is not awaited by onNewToken, so the test polls the stub's device map.
        compose.waitUntil(15_000) { backend.stub.devices["dev-1"] != null }
        val device = backend.stub.devices.getValue("dev-1")
        assertNull(device.account)
        assertEquals("tok-1", device.payload["token"]!!.jsonPrimitive.content)
        assertEquals("oshi", (device.payload["oshi"] as List<*>).single().let { (it as JsonObject)["tier"]!!.jsonPrimitive.content })
        // the synthetic "online" region is not sent
        assertEquals("""["13"]""", device.payload["prefs"].toString())
        assertEquals("7", device.payload["slotsWeekday"].toString())

        // Adding a Saioshi agency must trigger a new send; the wait ends once the stub holds the
        // new key.
        store.edit { it.copy(oshi = it.oshi + Oshi("agency:kk", "K", 0xFFEE5C97L, Tier.Saioshi)) }
        compose.waitUntil(15_000) { "agency:kk" in sentOshi() }

        // the stand-in refuses the set (a broken ASMR key): one retry without any ASMR key
        store.edit {
            it.copy(oshi = it.oshi + Oshi("cv:", "?", 0L) + Oshi("cv:月見里 しの", "し", 0L) + Oshi("agency:zz", "Z", 0L))
        }
        compose.waitUntil(15_000) { "agency:zz" in sentOshi() }
        // Order is kept, and both cv keys (the empty one included) are missing from what the stub
        // accepted.
        assertEquals(listOf("agency:mh", "agency:kk", "agency:zz"), sentOshi())
        // Even after that retry, the store's pushSent record is still expected to mention the cv
        // key.
        compose.waitUntil(5_000) { store.current.pushSent.contains("cv:月見里") }

        store.edit { it.copy(notify = false) }
        // Turning notifications off removes the device from the stub and empties pushSent.
        compose.waitUntil(15_000) { backend.stub.devices.isEmpty() }
        compose.waitUntil(5_000) { store.current.pushSent.isEmpty() }
    }

    /**
     * Builds a message from a Bundle. With a title, it gets notification title and body keys;
     * without one, it carries only the data pairs that name the screen and its ids.
     */
    private fun message(id: String, title: String?, vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply {
        putString("google.message_id", id)
        if (title != null) {
            putString("gcm.notification.e", "1")
            putString("gcm.notification.title", title)
            putString("gcm.notification.body", "$title の本文")
        }
        data.forEach { (k, v) -> putString(k, v) }
    })

    @Test fun messagesPostInTheirChannelAndTapsOpenTheScreen() {
        waitText("ホーム")
        val svc = service()
        val sent = listOf(
            message("m1", "タレント", "screen" to "talent", "agency" to "mh", "talent" to "ruru"),
            message("m2", "事務所", "screen" to "agency", "agency" to "mh"),
            message("m3", "イベント", "screen" to "event", "event" to "ev-p"),
            message("m4", "お知らせ", "screen" to "news", "news_id" to "n1"),
            message("m5", "推し", "screen" to "oshi"),
            message("m6", "色萌え", "screen" to "iro"),
            message("m7", null, "screen" to "news"),
        )
        // Called directly with no wait afterwards, so the assertions expect every notification to
        // be posted by the time each call returns.
        sent.forEach { svc.onMessageReceived(it) }
        val nm = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(NotificationManager::class.java))
        val byTitle = nm.allNotifications.associateBy { it.extras.getString(Notification.EXTRA_TITLE) }
        // the data-only message posts nothing
        assertEquals(6, byTitle.size)
        // The news message goes to the news channel, iro to its own channel, and the other four to
        // the oshi channel.
        assertEquals(mapOf("タレント" to "oshi", "事務所" to "oshi", "イベント" to "oshi", "お知らせ" to "news", "推し" to "oshi", "色萌え" to "iro"),
            byTitle.mapValues { it.value.channelId })
        val iro = byTitle.getValue("色萌え")
        // Only the iro notification is private and carries a generic public title; the news one
        // has no public version.
        assertEquals(Notification.VISIBILITY_PRIVATE, iro.visibility)
        assertEquals("新しいお知らせがあります", iro.publicVersion.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertNull(byTitle.getValue("お知らせ").publicVersion)

        // each tap brings MainActivity the message's data and opens the screen it names
        listOf("タレント" to "しっぽう るる", "事務所" to "VTuber の事務所", "イベント" to "行く",
            "お知らせ" to "一行目\n二行目", "推し" to "わたしの推し", "色萌え" to "色萌え").forEach { (title, shown) ->
            val tap = shadowOf(byTitle.getValue(title).contentIntent).savedIntent
            assertEquals(MainActivity::class.java.name, tap.component!!.className)
            // The iro screen's expected text equals the notification title. The test first shows
            // that text is absent, so the wait below can only pass through navigation.
            if (title == "色萌え") assertTrue(compose.onAllNodes(hasText(shown)).fetchSemanticsNodes().isEmpty())
            // MainActivity は setIntent するが、ActivityScenario は始めた intent で Activity を見分けるので戻す
            compose.runOnUiThread {
                val launch = compose.activity.intent
                // Delivers the tap intent as onNewIntent on the UI thread, the path a notification
                // tap into the running activity takes.
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, tap)
                compose.activity.intent = launch
            }
            waitText(shown)
        }
    }
}
