/*
 * Launches MainActivity against a backend with three events, two streams and a figure. The prefs
 * follow 七宝ルル, mark ev-go and choose region 13. Tests check the home list, the calendar, event
 * detail and a failing events endpoint. Dates derive from TODAY in Tokyo time, so the checks hold
 * on any run day. Saved choices are read back by decoding prefs.v1 from the settings
 * SharedPreferences rather than through the UI.
 */
package pro.s3810.akibak.screens

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.s3810.akibak.BackendRule
import pro.s3810.akibak.clickLabel
import pro.s3810.akibak.data.Mark
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.Tier
import pro.s3810.android.akibak.MainActivity
import pro.s3810.stubs.PhoneCalendar

/**
 * Dates are computed in Asia/Tokyo so they match the +09:00 times written into the data.
 */
private val JST = ZoneId.of("Asia/Tokyo")
private val TODAY = LocalDate.now(JST)

/**
 * The stand-in's data: 七宝ルル is followed (PREFS); ev-go is marked 行く but no oshi's, ev-oshi is hers,
 * ev-other is neither. Two deadlines fall within 7 days, one later. Her stream, another talent's, and
 * a figure out this month.
 */
private val DATA = """
{
  "events": [
    {"id": "ev-go", "kind": "akiba", "name": "ハーバー感謝祭", "typeLabel": "お祭り", "start": "{today+10}", "end": "{today+10}",
     "area": "東京都", "url": "https://example.com/go", "pages": {"moe": "https://example.com/e/go"}, "prefs": ["13"],
     "deadlines": [{"label": "整理券の申込", "date": "{today+2}"}]},
    {"id": "ev-oshi", "kind": "vtuber", "name": "七宝ルル 誕生日展", "typeLabel": "展示", "agency": "milky-harbor",
     "talents": ["七宝ルル", "鈴懸ユノ"],
     "cast": [{"name": "七宝ルル", "agency": "milky-harbor", "slug": "shippou-ruru"}, {"name": "鈴懸ユノ", "agency": "milky-harbor", "slug": "suzukake-yuno"}],
     "start": "{today+1}", "end": "{today+3}", "area": "東京都", "url": "https://example.com/oshi",
     "pages": {"moe": "https://example.com/e/oshi"}, "prefs": ["13"],
     "deadlines": [{"label": "グッズ抽選", "date": "{today+5}T23:59"}, {"label": "一般販売", "date": "{today+20}"}]},
    {"id": "ev-other", "kind": "akiba", "name": "メイドカフェ周年祭", "typeLabel": "カフェ", "start": "{today+1}", "end": "{today+1}",
     "area": "東京都", "url": "https://example.com/other", "pages": {"moe": "https://example.com/e/other"}, "prefs": ["13"]}
  ],
  "agencies": [{"slug": "milky-harbor", "name": "ミルキーハーバー", "color": "#3F7FE0", "groups": [{"name": "1期生", "talents": [
    {"slug": "shippou-ruru", "name": "七宝ルル", "reading": "しっぽう るる"}, {"slug": "suzukake-yuno", "name": "鈴懸ユノ"}]}]}],
  "streams": [
    {"id": "st-ruru", "agency": "milky-harbor", "talent": "milky-harbor/shippou-ruru", "talent_name": "七宝ルル", "title": "ルルのお歌枠",
     "url": "https://example.com/watch/st-ruru", "scheduled_start": "{today+1}T20:00:00+09:00"},
    {"id": "st-yuno", "agency": "milky-harbor", "talent": "milky-harbor/suzukake-yuno", "talent_name": "鈴懸ユノ", "title": "ユノの雑談",
     "url": "https://example.com/watch/st-yuno", "scheduled_start": "{today+1}T21:00:00+09:00"}
  ],
  "figures": [{"id": "shopa:1", "shop": "ホビーの小箱", "name": "七宝ルル 1/7 フィギュア", "price": 19800, "type": "scale",
    "talent": "milky-harbor/shippou-ruru", "release": {"y": ${TODAY.year}, "m": ${TODAY.monthValue}, "label": "今月"}}]
}
"""

/**
 * Follows 七宝ルル by the agency/slug talent key that her stream and figure carry, and marks ev-go as
 * Go.
 */
private const val PREFS = """{"tutorialDone": true, "regions": ["13"], "marks": {"ev-go": "Go"},
  "oshi": [{"key": "talent:milky-harbor/shippou-ruru", "name": "七宝ルル", "color": 4282351584}]}"""

/** Jobs 2, 3 and 7 (home, calendar, event detail) and the events endpoint failing, from MainActivity. */
// 縦長の画面にして、ホームの一覧を全部いちどに並べる。
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2600dp")
class BrowseTest {
    private val backend = BackendRule(DATA, PREFS)
    /**
     * An empty rule lets each test launch the activity itself, so the calendar test can install
     * phone events before launch.
     */
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * substring lets the error check match a message that contains the status code.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Takes the first match because one title can appear in several home sections.
     */
    private fun first(text: String) = compose.onAllNodesWithText(text)[0]
    private fun top(node: SemanticsNodeInteraction) = node.fetchSemanticsNode().boundsInRoot.top
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()
    /**
     * Requires the labelled node to be enabled, so a disabled node with the same label is not
     * picked.
     */
    private fun clickLabelled(label: String) = compose.onNode(clickLabel(label) and isEnabled()).performClick()
    /**
     * ignoreUnknownKeys keeps extra stored fields from failing the decode; the !! fails the test
     * if nothing has been saved yet.
     */
    private fun saved(): Prefs = Json { ignoreUnknownKeys = true }.decodeFromString(Prefs.serializer(),
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .getString("prefs.v1", null)!!)
    /**
     * use closes the scenario when the body ends, even on failure.
     */
    private fun launch(body: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { body() }

    @Test fun home() = launch {
        waitFor("ルルのお歌枠")
        waitFor("七宝ルル 1/7 フィギュア")
        // Mirrors the greeting by Tokyo hour, e.g. 12:00 gives こんにちは！; the deadlines at today+2
        // and today+5 fall within 7 days, so the message says 2件.
        val greeting = when (ZonedDateTime.now(JST).hour) { in 5..9 -> "おはよう！"; in 10..17 -> "こんにちは！"; else -> "こんばんは！" }
        compose.onNodeWithText("$greeting 締切が近いのが2件あるよ。").assertExists()
        // 次の予定：印を付けたものが先、推しの予定が後。どちらでもないものは出ない。
        assertTrue(top(first("ハーバー感謝祭")) < top(first("七宝ルル 誕生日展")))
        compose.onNodeWithText("メイドカフェ周年祭").assertDoesNotExist()
        listOf("整理券の申込", "グッズ抽選", "一般販売").forEach { compose.onNodeWithText(it).assertExists() }
        // Only followed talents' streams show, so 鈴懸ユノ's stream stays off home.
        compose.onNodeWithText("ユノの雑談").assertDoesNotExist()
        compose.onNodeWithText("事務所・配信予定").performClick()
        waitFor("事務所からさがす")
    }

    @Test fun calendar() {
        // A one-hour phone event (3,600,000 ms) at 19:00 on TODAY+2, the day that also has the 整理券
        // deadline.
        val dentist = TODAY.plusDays(2).atTime(19, 0).atZone(JST).toInstant().toEpochMilli()
        PhoneCalendar.install(listOf(PhoneCalendar.Calendar(1, "マイカレンダー")),
            listOf(PhoneCalendar.Event(1, "歯医者", dentist, dentist + 3_600_000)))
        launch {
            waitFor("ホーム")
            tab("カレンダー")
            var shown = YearMonth.from(TODAY)
            waitFor("${shown.year}年${shown.monthValue}月")
            compose.onNodeWithText("七宝ルル").assertExists()
            fun select(d: LocalDate) {
                // Clicks month arrows until the shown month is d's; shown is tracked locally
                // instead of read from the screen, e.g. TODAY Jan 28 and +10 days needs one 次の月.
                while (shown < YearMonth.from(d)) { compose.onNodeWithContentDescription("次の月").performClick(); shown = shown.plusMonths(1) }
                while (shown > YearMonth.from(d)) { compose.onNodeWithContentDescription("前の月").performClick(); shown = shown.minusMonths(1) }
                clickLabelled("${d.monthValue}/${d.dayOfMonth}を選ぶ")
            }
            select(TODAY.plusDays(10))
            // Name and 行く must be on one node, so the mark shows on the event's own row.
            compose.onNode(hasText("ハーバー感謝祭") and hasText("行く")).assertExists()
            select(TODAY.plusDays(1))
            compose.onNodeWithText("ルルのお歌枠").assertExists()
            select(TODAY.plusDays(2))
            compose.onNodeWithText("整理券の申込").assertExists()
            compose.onNodeWithText("七宝ルル 誕生日展").assertExists()
            // Phone events stay hidden until the overlay toggle is turned on.
            compose.onNodeWithText("19:00 歯医者").assertDoesNotExist()
            compose.onNodeWithText("スマホの予定を重ねる").performClick()
            compose.onNodeWithText("19:00 歯医者").assertExists()
            compose.onNodeWithText("スマホのカレンダーの予定").assertExists()
        }
    }

    @Test fun eventDetail() = launch {
        waitFor("七宝ルル 誕生日展")
        first("七宝ルル 誕生日展").performClick()
        waitFor("申し込み・購入の締切")
        compose.onNodeWithText("行く").performClick()
        // Each tap saves at once: 行く sets Go, 気になる switches to Kini, and a second 気になる clears the
        // mark.
        assertEquals(Mark.Go, saved().marks["ev-oshi"])
        compose.onNodeWithText("気になる").performClick()
        assertEquals(Mark.Kini, saved().marks["ev-oshi"])
        compose.onNodeWithText("気になる").performClick()
        assertNull(saved().marks["ev-oshi"])
        compose.onAllNodesWithText("未応募")[0].performClick()
        // A done deadline is stored as id|label|date, keeping the T23:59 time of the グッズ抽選
        // deadline.
        assertEquals(setOf("ev-oshi|グッズ抽選|${TODAY.plusDays(5)}T23:59"), saved().deadlineDone)
        compose.onNodeWithText("応募した").assertExists()
        compose.onNodeWithContentDescription("推しを選ぶ").performClick()
        // Restricting to the popup avoids the event's cast row with the same name; picking her
        // adds her as Kininaru.
        compose.onNode(hasText("鈴懸ユノ") and hasClickAction() and hasAnyAncestor(isPopup())).performClick()
        assertEquals(Tier.Kininaru, saved().oshi.single { it.key == "talent:milky-harbor/suzukake-yuno" }.tier)
        compose.onNodeWithContentDescription("閉じる").performClick()
        compose.waitForIdle()
        clickLabelled("七宝ルル")
        // Her reading appears only on the talent page, so this confirms the navigation.
        waitFor("しっぽう るる")
        compose.onNodeWithText("七宝ルルを推し中").assertExists()
    }

    @Test fun eventsFailingShowRetry() {
        val host = System.getProperty("akibak.host")!!
        // A /down host path makes the events request return 404; the host is restored before retry
        // so the second fetch succeeds.
        System.setProperty("akibak.host", "$host/down")
        launch {
            waitFor("サーバーにつながりませんでした（404）", substring = true)
            System.setProperty("akibak.host", host)
            compose.onNodeWithText("もう一度").performClick()
            waitFor("ハーバー感謝祭")
        }
    }
}
