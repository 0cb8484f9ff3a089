/*
 * Checks the ASMR person pages. The backend serves three works dated relative to today, and the
 * prefs follow one circle that has none. Each test enters through the oshi tab. One test searches
 * a CV, checks that her page lists only her works, follows her and finds her under わたしの推し as 気になる.
 * The other opens the followed circle's new-works page and expects the empty message, not the load
 * error.
 */
package pro.s3810.akibak.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.s3810.akibak.BackendRule
import pro.s3810.akibak.clickLabel
import pro.s3810.android.akibak.MainActivity

/** Job 10: the ASMR person page — a CV from the oshi search (works, follow), a followed circle with no works. */
@RunWith(RobolectricTestRunner::class)
class AsmrTest {
    /**
     * 花守ねね is credited on the first two works only; 朝のささやき is by another CV, so it must not appear
     * on her page.
     */
    private val data = """{"events": [], "asmr": [
        {"id": "RJ01000001", "title": "おやすみ前の耳かき", "circle": "ひだまり工房", "creators": ["花守ねね"], "releasedOn": "{today-2}"},
        {"id": "RJ01000002", "title": "雨音と読み聞かせ", "circle": "しずく堂", "creators": ["花守ねね", "月岡しおん"], "releasedOn": "{today-9}"},
        {"id": "RJ01000003", "title": "朝のささやき", "circle": "しずく堂", "creators": ["月岡しおん"], "releasedOn": "{today-5}"}]}"""
    // 作品の無いサークルを推している
    private val backend = BackendRule(data, """{"tutorialDone": true, "oshi": [
        {"key": "circle:星屑レコード", "name": "星屑レコード", "color": 4279413178, "tier": "yuru"}]}""")
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Counts matching nodes at this moment without waiting, so a 0 means absent now, not never.
     */
    private fun count(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    private fun openOshiTab() {
        waitFor("推し")
        // The Tab role is matched as well as the text, so another node showing 推し is not clicked
        // instead.
        compose.onNode(hasText("推し") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    }

    @Test fun cvFromSearchShowsWorksAndFollows() {
        openOshiTab()
        compose.onNodeWithText("推しをさがす").performClick()
        // onNode needs exactly one match, so the search field must be the only text-input node on
        // screen.
        compose.onNode(hasSetTextAction()).performTextInput("花守")
        waitFor("花守ねね")
        compose.onNode(clickLabel("花守ねね")).performScrollTo().performClick()
        // その CV の作品だけ
        waitFor("雨音と読み聞かせ")
        waitFor("おやすみ前の耳かき")
        assertEquals(0, count("朝のささやき"))
        // Following swaps the heart's description for the settings one, so the next assertion
        // shows the follow took effect.
        compose.onNode(hasContentDescription("花守ねねを推す")).performClick()
        compose.onNode(hasContentDescription("花守ねねの推しの設定")).assertExists()

        // Back returns from the CV page to the oshi tab, where わたしの推し can be chosen.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("わたしの推し").performClick()
        // わたしの推しの ASMR の欄に、気になるで入っている
        waitFor("ASMR の CV（声優）・気になる")
    }

    @Test fun circleWithoutWorksShowsEmpty() {
        openOshiTab()
        compose.onNode(clickLabel("星屑レコード")).performScrollTo().performClick()
        compose.onNode(hasText("サークルのページ（新作）") and hasClickAction()).performScrollTo().performClick()
        waitFor("まだ作品が見つからないよ。")
        // The empty text alone could also appear beside a failure, so the error message is checked
        // to be absent.
        assertEquals(0, count("作品を読み込めませんでした。"))
    }
}
