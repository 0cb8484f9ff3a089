/*
 * Uses one agency with two talents, a stream later today, a video, a goods figure and a birthday
 * event, then browses from the search tab into the agency page and a talent page. Along the way it
 * adds the stream to マイ and finds it in the calendar, follows the agency through the sheet,
 * follows the second talent through the picker dialog and raises the first talent's level.
 * openAgency is called a second time because visiting the calendar tab leaves the agency page. The
 * helpers wait up to 15 s for text (by substring) and for clickable nodes before clicking.
 */
package pro.s3810.akibak.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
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
import pro.s3810.akibak.clickLabel
import pro.s3810.android.akibak.MainActivity

/** Jobs 8 and 9: the agency and talent pages, follow, a stream added to マイ in the calendar, the talent picker. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class VtuberTest {
    /**
     * The stream is scheduled for 23:00 today at +09:00, so it falls on today in the calendar's マイ
     * view.
     */
    private val data = """{
      "events": [{"id": "e-bd", "kind": "vtuber", "name": "霞アオ 誕生日展", "typeLabel": "展示", "agency": "hololive",
        "cast": [{"name": "霞アオ", "agency": "hololive", "slug": "kasumi-ao"}], "start": "{today+3}", "end": "{today+9}",
        "area": "東京都", "url": "https://example.com/bd", "pages": {"moe": "https://example.com/e/bd"}}],
      "agencies": [{"slug": "hololive", "name": "ホロライブ", "desc": "配信者の事務所", "groups": [{"name": "0期生", "talents": [
        {"slug": "kasumi-ao", "name": "霞アオ", "reading": "かすみ あお", "youtube": "https://example.com/yt/ao"},
        {"slug": "hoshino-mio", "name": "星野ミオ", "reading": "ほしの みお"}]}]}],
      "streams": [{"id": "st-1", "agency": "hololive", "talent": "hololive/kasumi-ao", "talent_name": "霞アオ", "title": "夜の雑談配信",
        "url": "https://example.com/st-1", "scheduled_start": "{today}T23:00:00+09:00"}],
      "videos": [{"id": "v-1", "agency": "hololive", "title": "新曲MV公開", "published": "{today-2}T18:00:00+09:00",
        "thumb": "", "url": "https://example.com/v-1", "talent": {"slug": "kasumi-ao", "name": "霞アオ"}}],
      "figures": [{"id": "shop:1", "name": "霞アオ アクリルスタンド", "type": "goods", "price": 1800, "talent": "hololive/kasumi-ao"}]}"""
    private val backend = BackendRule(data)
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun shows(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    }
    /**
     * Matching Role.Tab selects the bottom tab over other nodes with the same text.
     */
    private fun tab(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
    /**
     * Goes from search to the VTuber chip to the agency, found by click label; the "所属タレント（2人）"
     * heading confirms both talents have loaded.
     */
    private fun openAgency() {
        tab("さがす")
        tap("VTuber")
        compose.onNode(clickLabel("ホロライブ")).performScrollTo().performClick()
        shows("所属タレント（2人）")
    }

    @Test fun agencyAndTalentPages() {
        shows("さがす")
        openAgency()
        // Each item tied to the agency appears on its page.
        listOf("配信者の事務所", "星野ミオ", "夜の雑談配信", "新曲MV公開", "霞アオ アクリルスタンド", "霞アオ 誕生日展").forEach(::shows)
        // 推していない配信をマイに追加 → カレンダーのマイ（今日）に出る
        tap("マイに追加")
        tap("VTuber の事務所")
        tab("カレンダー")
        shows("夜の雑談配信")

        // 事務所を推す（シートで「推し」）
        openAgency()
        // 推す opens a sheet; choosing 推し and closing the sheet marks the whole agency as followed.
        tap("推す")
        compose.onNode(clickLabel("推し")).performClick()
        compose.onNode(hasContentDescription("閉じる")).performClick()
        shows("事務所ごと推し中")
        // タレント選択のダイアログから推す
        tap("タレントを選んで推す")
        // The picker dialog counts the agency's two talents.
        shows("2名")
        compose.onNode(hasContentDescription("星野ミオを推す")).performClick()
        // Once followed, the talent's button becomes a settings button, which is found by its new
        // content description.
        compose.onNode(hasContentDescription("星野ミオの推しの設定")).assertExists()
        compose.onNode(hasText("閉じる") and hasClickAction()).performClick()

        // タレントのページ：プロフィール・予定・イベント・グッズ・動画、シートで最推しに
        compose.onNode(clickLabel("霞アオ")).performScrollTo().performClick()
        listOf("かすみ あお", "ホロライブを推し中", "夜の雑談配信", "霞アオ 誕生日展", "霞アオ アクリルスタンド", "新曲MV公開", "YouTube チャンネル")
            .forEach(::shows)
        tap("段階")
        compose.onNode(clickLabel("最推し")).performClick()
        compose.onNode(hasContentDescription("閉じる")).performClick()
        shows("霞アオを推し中")
    }
}
