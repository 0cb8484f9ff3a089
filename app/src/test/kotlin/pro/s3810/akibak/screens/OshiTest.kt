/*
 * Walks the oshi tab starting from three saved 最推し. It follows an agency, raises it to 最推し, gets
 * the warning, and saves a colour. It then follows a talent from search, raises it with no second
 * warning, and unfollows it. After each step, the stored prefs.v1 entry is decoded to check what
 * was saved. The final check counts four 最推し under わたしの推し.
 */
package pro.s3810.akibak.screens

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import kotlinx.serialization.json.Json
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pro.s3810.akibak.BackendRule
import pro.s3810.akibak.clickLabel
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.Tier
import pro.s3810.android.akibak.MainActivity

/** Job 4: the oshi tab's find, the oshi sheet (tier, colour, the 4th 最推し warning once, unfollow) and my oshi by tier. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class OshiTest {
    private val data = """{"events": [], "agencies": [{"slug": "hololive", "name": "ホロライブ", "color": "#3F7FE0",
        "groups": [{"name": "0期生", "talents": [{"slug": "kasumi-ao", "name": "霞アオ", "reading": "かすみ あお"}]}]}]}"""
    // 最推しが3人いるところから
    private val prefs = """{"tutorialDone": true, "oshi": [
        {"key": "game:poc", "name": "ポケカ", "color": 4293107720, "tier": "saioshi"},
        {"key": "game:ygo", "name": "遊戯王", "color": 4287253462, "tier": "saioshi"},
        {"key": "game:hocg", "name": "ホロカ", "color": 4280789216, "tier": "saioshi"}]}"""
    private val backend = BackendRule(data, prefs)
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    // 保存された設定（AppStore が書く "prefs.v1"）
    private fun oshi(key: String) = Json { ignoreUnknownKeys = true }.decodeFromString(Prefs.serializer(),
        compose.activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("prefs.v1", null)!!)
        .oshi.firstOrNull { it.key == key }
    private fun warnings() = compose.onAllNodes(hasText("最推しが多いと通知が増えます")).fetchSemanticsNodes().size

    @Test fun followTierColourWarnUnfollow() {
        waitFor("推し")
        compose.onNode(hasText("推し") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.onNodeWithText("推しをさがす").performClick()
        // ジャンル VTuber → 事務所のハートで推して、シートで最推しに（4人目なので注意が出る）
        compose.onNodeWithText("VTuber").performClick()
        compose.onNode(hasContentDescription("ホロライブを推す")).performScrollTo().performClick()
        compose.onNode(clickLabel("最推し")).performClick()
        compose.waitForIdle()
        // The agency is the 4th 最推し, so exactly one warning shows.
        assertEquals(1, warnings())
        compose.onNodeWithText("わかった").performClick()
        // Picks the third swatch; the stored colour below confirms which one was saved.
        compose.onAllNodes(clickLabel("この色にする"))[2].performClick()
        compose.waitForIdle()
        assertEquals(Tier.Saioshi, oshi("agency:hololive")?.tier)
        assertEquals(0xFF7A6BD8L, oshi("agency:hololive")?.color)
        compose.onNode(hasContentDescription("閉じる")).performClick()

        // 検索からタレントを推す（気になる）→ もう一度押してシート → 最推し（もう注意は出ない）→ 外す
        compose.onNode(hasSetTextAction()).performTextInput("かすみ")
        waitFor("霞アオ")
        // A first heart tap follows at once as Kininaru; the settings description then opens the
        // sheet.
        compose.onNode(hasContentDescription("霞アオを推す")).performClick()
        assertEquals(Tier.Kininaru, oshi("talent:hololive/kasumi-ao")?.tier)
        compose.onNode(hasContentDescription("霞アオの推しの設定")).performClick()
        compose.onNode(clickLabel("最推し")).performClick()
        compose.waitForIdle()
        // This is the 5th 最推し, yet no warning shows, because it appears only once.
        assertEquals(0, warnings())
        assertEquals(Tier.Saioshi, oshi("talent:hololive/kasumi-ao")?.tier)
        compose.onNodeWithText("推しから外す").performClick()
        compose.waitForIdle()
        assertNull(oshi("talent:hololive/kasumi-ao"))

        // わたしの推し：最推し4件に事務所が入っている
        compose.onNodeWithText("わたしの推し").performClick()
        // ホロライブ can show more than once, so only the first match is checked.
        compose.onAllNodes(hasText("ホロライブ")).onFirst().assertExists()
        // 4件 is the three games plus the agency; the talent was removed.
        compose.onNodeWithText("4件").assertExists()
    }
}
