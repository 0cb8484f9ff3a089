/*
 * Tests the data layer without a server: AppStore over an InMemoryStore, reminder planning, day
 * grouping of device events, NewsRepository over demo data, oshi key checks, colour parsing and
 * failure messages. Several tests build a second AppStore on the same key-value store to show what
 * was persisted. Demo.on is process-wide and is switched off after each test.
 */
package pro.s3810.akibak.data

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.IOException
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Deadline
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.Pages
import pro.s3810.akibak.demo.Demo
import pro.s3810.akibak.demo.DemoSwitchEngine
import pro.s3810.akibak.platform.DeviceEvent

class DataRulesTest {
    @After fun demoOff() { Demo.on = false }

    /**
     * The key doubles as the display name.
     */
    private fun oshi(key: String, tier: Tier = Tier.Oshi) = Oshi(key, key, 0xFFEE5C97L, tier)

    /**
     * A one-day event; only id, start, deadlines, over and agency vary between calls.
     */
    private fun event(id: String, start: String, deadlines: List<Deadline> = emptyList(), over: Boolean = false, agency: String? = null) =
        Event(id = id, kind = "event", name = id, typeLabel = "", agency = agency, start = start, end = start,
            area = "秋葉原", url = "", pages = Pages(""), deadlines = deadlines, over = over)

    /**
     * Both turn a local date-time string into epoch seconds, jst at +09:00 and utc at Z.
     */
    private fun jst(s: String) = Instant.parse(s + "+09:00").epochSeconds
    private fun utc(s: String) = Instant.parse(s + "Z").epochSeconds

    @Test fun editStampsOnlySyncedChanges() {
        val kv = InMemoryStore()
        val store = AppStore(kv)
        store.edit { it.copy(marks = it.marks + ("e1" to Mark.Go)) }
        assertEquals(0L, store.current.prefsStamp)
        assertTrue(store.current.oshiStamps.isEmpty())

        store.edit { it.copy(oshi = listOf(oshi("agency:a")), regions = listOf("13", "14")) }
        // An edit of oshi and regions stamps the new oshi key and prefsStamp, where a marks-only
        // edit stamped neither.
        assertTrue(store.current.oshiStamps.getValue("agency:a") > 0)
        assertTrue(store.current.prefsStamp > 0)

        // remote edits keep the stamps they are given
        store.editRemote { it.copy(oshi = emptyList(), prefsStamp = 5) }
        assertEquals(5L, store.current.prefsStamp)
        // saved at once under the real key
        assertEquals(5L, AppStore(kv).current.prefsStamp)
    }

    @Test fun fourthSaioshiWarnsOnce() {
        val store = AppStore(InMemoryStore())
        (1..3).forEach { assertFalse(store.setTier(oshi("agency:$it"), Tier.Saioshi)) }
        // Three Saioshi tiers return false, the fourth returns true to warn, and the fifth returns
        // false again. Clearing the fifth's tier removes it, leaving four.
        assertTrue(store.setTier(oshi("agency:4"), Tier.Saioshi))
        assertFalse(store.setTier(oshi("agency:5"), Tier.Saioshi))
        store.setTier(oshi("agency:5"), null)
        assertEquals(4, store.current.oshi.size)
    }

    @Test fun demoBlobIsKeptApart() {
        val kv = InMemoryStore()
        val store = AppStore(kv)
        store.edit { it.copy(oshi = listOf(oshi("agency:real"))) }
        val real = kv.get("prefs.v1")

        store.setDemo(true)
        assertTrue(store.current.demo && store.current.tutorialDone)
        store.edit { it.copy(oshi = emptyList()) }
        // In demo mode, edits leave the real prefs.v1 value untouched.
        assertEquals(real, kv.get("prefs.v1"))
        // a restart comes back in demo mode
        assertTrue(AppStore(kv).current.demo)

        store.setDemo(false)
        assertEquals(listOf("agency:real"), store.current.oshi.map { it.key })
    }

    @Test fun finishTutorialMergesAndSurvivesRestart() {
        val kv = InMemoryStore()
        val store = AppStore(kv)
        store.edit { it.copy(oshi = listOf(oshi("agency:a", Tier.Saioshi)), regions = listOf("27")) }
        store.finishTutorial(listOf(oshi("agency:a"), oshi("game:b")), emptyList(), Gender.NoAnswer)
        val p = AppStore(kv).current
        assertTrue(p.tutorialDone)
        // agency:a keeps its earlier Saioshi tier, game:b is added as Oshi, and regions stay as
        // stored.
        assertEquals(listOf("agency:a" to Tier.Saioshi, "game:b" to Tier.Oshi), p.oshi.map { it.key to it.tier })
        assertEquals(listOf("27"), p.regions)
        store.restartTutorial()
        assertFalse(AppStore(kv).current.tutorialDone)
    }

    @Test fun planRemindersForMarksAndOshiDeadlines() {
        val dl = listOf(Deadline("先行", "2026-10-20"))
        val marked = event("m", "2026-10-10", dl)
        val oshiEvent = event("o", "2026-10-11", dl, agency = "a")
        val kiniEvent = event("k", "2026-10-12", dl, agency = "k")
        val past = event("x", "2026-10-13", over = true)
        val p = Prefs(
            marks = mapOf("m" to Mark.Go, "x" to Mark.Go),
            oshi = listOf(oshi("agency:a"), oshi("agency:k", Tier.Kininaru)),
        )
        val r = planReminders(listOf(marked, oshiEvent, kiniEvent, past), p).associateBy { it.id }
        // m is marked, so it gets evening-before and morning reminders plus both deadline ones.
        // o's agency is Oshi-tier, so it gets deadline ones only. k's agency is Kininaru and x is
        // over, so neither gets any.
        assertEquals(setOf("ev-m-eve", "ev-m-am", "dl-m-2026-10-20-3", "dl-m-2026-10-20-1",
            "dl-o-2026-10-20-3", "dl-o-2026-10-20-1"), r.keys)
        // For m starting 10-10, reminders fall at 20:00 JST on 10-09 and 08:00 JST on 10-10. The
        // three-day reminder for the 10-20 deadline lands at 08:00 JST on 10-17.
        assertEquals(jst("2026-10-09T20:00:00"), r.getValue("ev-m-eve").atEpoch)
        assertEquals(jst("2026-10-10T08:00:00"), r.getValue("ev-m-am").atEpoch)
        assertEquals(jst("2026-10-17T08:00:00"), r.getValue("dl-o-2026-10-20-3").atEpoch)
        assertTrue(r.getValue("dl-o-2026-10-20-3").body.contains("10/20まで"))

        // With the day-before and morning switches off, only deadline reminders remain, listed by
        // event and then three-day before one-day.
        assertEquals(listOf("dl-m-2026-10-20-3", "dl-m-2026-10-20-1", "dl-o-2026-10-20-3", "dl-o-2026-10-20-1"),
            planReminders(listOf(marked, oshiEvent), p.copy(notifyDayBefore = false, notifyMorning = false)).map { it.id })
        assertTrue(planReminders(listOf(marked), p.copy(notify = false)).isEmpty())
    }

    @Test fun byDaySpreadsAllDayEventsAndTimesTheFirstDay() {
        val allDay = DeviceEvent("旅行", utc("2026-10-03T00:00:00"), utc("2026-10-05T00:00:00"), true, "c")
        val timed = DeviceEvent("歯医者", jst("2026-10-03T09:05:00"), jst("2026-10-04T01:00:00"), false, "c")
        val days = listOf(allDay, timed).byDay()
        // The all-day span ending at 10-05 midnight covers only the 3rd and 4th. The timed event
        // runs past JST midnight into the 4th.
        assertEquals(setOf(LocalDate(2026, 10, 3), LocalDate(2026, 10, 4)), days.keys)
        assertEquals(listOf("旅行" to null, "歯医者" to "9:05"), days.getValue(LocalDate(2026, 10, 3)).map { it.title to it.time })
        // Only the first day shows the timed event's start; all-day events carry no time.
        assertEquals(listOf("旅行" to null, "歯医者" to null), days.getValue(LocalDate(2026, 10, 4)).map { it.title to it.time })
    }

    @Test fun newsOrderAndReadMarkPruning() = runBlocking {
        Demo.on = true
        // With Demo.on set, DemoSwitchEngine answers from demo data, the source of the demo-n ids
        // below.
        val http = HttpClient(DemoSwitchEngine(OkHttp.create()))
        val kv = InMemoryStore()
        val repo = NewsRepository(AkibaClient(http), http, kv)
        repo.refresh()
        val live = repo.state.value.items.map { it.id }
        // important first, then newest
        assertEquals(listOf("demo-n2", "demo-n1", "demo-n3", "demo-n4"), live)

        repo.markRead("demo-n4")
        (0 until 250).forEach { repo.markRead("old$it") }
        val read = repo.state.value.read
        // 251 marks against a limit of 200: old0 is dropped, while demo-n4, marked before any of
        // them, is kept.
        assertTrue(read.size <= 200)
        assertTrue("demo-n4" in read && "old249" in read && "old0" !in read)
        repo.markAllRead()
        assertEquals(0, repo.state.value.unread)
        // kept per data scope
        assertEquals(repo.state.value.read, kv.get("news.read.demo")!!.split('\n').toSet())
    }

    @Test fun appOshiKeysAndColors() {
        // talent keys need an agency/slug pair, the tcg and circle keys shown are refused, and cv
        // keys are refused for the value shown or a doubled space.
        assertTrue(isAppOshiKey("talent:mh/itsuki"))
        assertTrue(isAppOshiKey("cv:月見里 しの"))
        assertFalse(isAppOshiKey("talent:mh"))
        assertFalse(isAppOshiKey("tcg:orbis"))
        assertFalse(isAppOshiKey("cv:なし"))
        assertFalse(isAppOshiKey("cv:月見里  しの"))
        assertFalse(isAppOshiKey("circle:a|b"))

        // A six-digit number gains an FF alpha, an eight-digit one keeps its own, and a #RRGGBB
        // string parses like the six-digit case. A colour name, JSON null or null yields null.
        assertEquals(0xFF123456L, colorOf(JsonPrimitive(0x123456)))
        assertEquals(0x80FF0000L, colorOf(JsonPrimitive(0x80FF0000L)))
        assertEquals(0xFFFF0000L, colorOf(JsonPrimitive("#FF0000")))
        assertNull(colorOf(JsonPrimitive("red")))
        assertNull(colorOf(JsonNull))
        assertNull(colorOf(null))
    }

    @Test fun failureMessages() {
        // A status in an HTTP message shows in full-width parentheses; decode and IO failures each
        // get their own opening text.
        assertTrue(failureMessage(IllegalStateException("HTTP 503")).contains("（503）"))
        assertTrue(failureMessage(SerializationException("x")).startsWith("情報の形が読めません"))
        assertTrue(failureMessage(IOException("timeout")).startsWith("通信できません"))
    }
}
