/*
 * Feeds the stub backend one entry of each kind (events, an agency, a stream, figures, card games
 * and cards, ASMR, a cosplay work), then walks the search tab's category chips and checks that
 * each one shows its own items. There are two figures and two card games so that each filter chip
 * can be checked both ways: one item must appear and the other must disappear. The Config
 * qualifier makes the screen 1600dp tall. The helpers match text by substring and poll for up to
 * 15 s, because data arrives asynchronously.
 */
package pro.s3810.akibak.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.s3810.akibak.BackendRule
import pro.s3810.android.akibak.MainActivity

/** Job 5: the search top's weekend events and each category with the stand-in's items. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class SearchTest {
    /**
     * Builds one event object; more is spliced in just before the closing brace, so it must begin
     * with a comma, as in the akiba and agency extras below.
     */
    private fun ev(id: String, kind: String, name: String, start: String, end: String, more: String = "") =
        """{"id": "$id", "kind": "$kind", "name": "$name", "typeLabel": "催し", "start": "$start", "end": "$end",
            "area": "東京都", "url": "https://example.com/$id", "pages": {"moe": "https://example.com/e/$id"}$more}"""
    /**
     * The akiba event runs from yesterday to a week ahead, so a weekend always falls inside it.
     */
    private val data = """{
      "events": [${ev("e-aki", "akiba", "週末の電気街まつり", "{today-1}", "{today+7}", ""","akiba": true""")},
        ${ev("e-vt", "vtuber", "霞アオ 誕生日展", "{today+3}", "{today+9}", ""","agency": "hololive"""")},
        ${ev("e-cos", "cosplay", "川辺のコスプレ撮影会", "{today+4}", "{today+4}")},
        ${ev("e-tcg", "tcg", "ほしくず店舗大会", "{today+5}", "{today+5}")}],
      "agencies": [{"slug": "hololive", "name": "ホロライブ", "groups": [{"name": "0期生", "talents": [{"slug": "kasumi-ao", "name": "霞アオ"}]}]}],
      "streams": [{"id": "st-1", "agency": "hololive", "talent": "hololive/kasumi-ao", "talent_name": "霞アオ", "title": "朝の雑談配信",
        "url": "https://example.com/st-1", "scheduled_start": "{today+1}T09:00:00+09:00"}],
      "figures": [{"id": "shop:1", "name": "霞アオ 1/7 スケール", "type": "scale", "price": 19800},
        {"id": "shop:2", "name": "霞アオ ねんどろ風", "type": "deformed", "price": 5500}],
      "tcg_games": [{"id": "hoshikuzu", "name": "ほしくずタクティクス", "short": "ほしくず"}, {"id": "nebula", "name": "ネビュラ"}],
      "tcg_cards": [{"id": "hk:1", "game": "hoshikuzu", "name": "流星の騎士", "price": 1200, "prev7": 1000},
        {"id": "nb:1", "game": "nebula", "name": "王冠の竜", "price": 8800, "prev7": 8800}],
      "asmr": [{"id": "AB0001", "title": "おやすみ前の耳かき", "circle": "ひだまり工房", "creators": ["花守ねね"], "ranks": {"week": 1}}],
      "cosplay_works": [{"slug": "knight", "title": "ほしくずタクティクス", "look": "流星の騎士の鎧"}]}"""
    private val backend = BackendRule(data)
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * Polls until some node contains the text, failing after 15 s.
     */
    private fun shows(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Passes as soon as no node contains the text, so it only proves something when it follows a
     * filter tap that should hide the item.
     */
    private fun gone(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits until a clickable node has exactly this text, then scrolls to it and clicks it.
     */
    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }

    @Test fun topAndEachCategory() {
        shows("さがす")
        // Matching Role.Tab selects the bottom tab rather than any other node with the same text.
        compose.onNode(hasText("さがす") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        shows("今週末のアキバ")
        shows("週末の電気街まつり")

        tap("VTuber")
        // The single agency has one talent in one group, which gives "1人".
        shows("1人")             // 事務所の人数（/moe/vtuber/agencies）
        shows("朝の雑談配信")
        shows("霞アオ 誕生日展")

        tap("コスプレ")
        shows("川辺のコスプレ撮影会")
        shows("流星の騎士の鎧")

        tap("フィギュア")
        // スケール keeps the "scale" figure and hides the "deformed" one.
        tap("スケール")
        shows("霞アオ 1/7 スケール")
        gone("ねんどろ風")

        tap("ASMR")
        shows("おやすみ前の耳かき")

        tap("TCG")
        // The chip shows the game's short name; it keeps hoshikuzu's card, hides nebula's card and
        // still lists the tcg event.
        tap("ほしくず")
        shows("流星の騎士")
        gone("王冠の竜")
        shows("ほしくず店舗大会")

        // Returning to the akiba chip shows the same weekend event again.
        tap("アキバ")
        shows("週末の電気街まつり")
    }
}
