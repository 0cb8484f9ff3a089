/*
 * Tests the 色萌え section, which is reached through its door on the search top. The data helper
 * builds the stub's iro payload: one category, one work credited to one voice actor, and an apk
 * entry whose version_code is the parameter. IroUpdateTest passes 12 and expects the update
 * dialog, while IroTest runs with 11 and never meets it. The main test goes through the age gate,
 * a work, a level choice, the unread count, push registration and deletion on the server, checking
 * backend.stub.iro for each effect on the server.
 */
package pro.s3810.android.akibak.iro

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pro.s3810.akibak.BackendRule
import pro.s3810.akibak.platform.PushBridge
import pro.s3810.android.akibak.MainActivity

/** Job 19: the 色萌え extra site through its door on the search top, and its update dialog. */
@RunWith(RobolectricTestRunner::class)
class IroTest {
    private val backend = BackendRule(data(apk = 11))
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * useUnmergedTree also finds text inside child nodes that would otherwise be merged into their
     * parent.
     */
    private fun waitFor(m: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(m: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits for the text, then clicks the first of possibly several matching nodes.
     */
    private fun tap(text: String) { waitFor(hasText(text)); compose.onAllNodesWithText(text)[0].performScrollTo().performClick() }

    /**
     * Opens the search tab and the door; the age-gate heading confirms that the door opened.
     */
    private fun openDoor() {
        waitFor(hasText("さがす"))
        compose.onNodeWithText("さがす").performClick()
        tap("色萌え")
        waitFor(hasText("18歳以上の方のためのページです"))
    }

    @Test fun doorAgeGateCategoryWorkLevelPushDelete() {
        openDoor()
        tap("はい、18歳以上です")
        tap("ボイス")
        tap("おやすみ前の耳かき")
        waitFor(hasText("出演・制作"))
        tap("最推し")
        // The level is sent to the server; the poll waits until the oshi entry keyed by the cv
        // role and the credited name contains "saioshi".
        compose.waitUntil(15_000) { backend.stub.iro.values.any { it.oshi["cv|花守ねね"]?.toString()?.contains("saioshi") == true } }
        // 作品 → カテゴリ → トップ：推しの新作が未読 1 件
        tap("ボイス")
        tap("色萌え")
        // The top shows an unread count of 1 for the followed person's new work.
        waitFor(hasText("1"))
        compose.onNodeWithContentDescription("マイページ").performClick()
        // わたしの推しにレベル、推しの新作に作品
        waitFor(hasText("花守ねね"))
        waitFor(hasText("最推し"))
        waitFor(hasText("花守ねね ・ 最推し"))
        // Viewing my page records read items on the single server record.
        compose.waitUntil(15_000) { backend.stub.iro.values.single().read.isNotEmpty() }
        // 戻ると既読になり、未読の数は消える
        tap("色萌え")
        compose.onNodeWithContentDescription("色萌えの設定").assertExists()
        // Back on the top, the count badge is gone.
        waitGone(hasText("1"))

        // The token is supplied before notifications are switched on, so the registration can
        // carry it.
        PushBridge.onToken("iro-token-1")
        compose.onNodeWithContentDescription("色萌えの設定").performClick()
        tap("通知")
        // Turning on notifications stores the token and push=true on the one record.
        compose.waitUntil(15_000) { backend.stub.iro.values.single().let { it.fcm == "iro-token-1" && it.settings["push"] == "true" } }
        val id = backend.stub.iro.keys.single()

        // Deleting removes the record under its id, which was captured before the delete.
        tap("サーバーの記録をすべて消す")
        waitFor(hasText("消しました。推し・既読・通知の登録はもう残っていません。"))
        assertFalse(backend.stub.iro.containsKey(id))
    }

    /**
     * Declining returns to search, and the answer is not remembered, so entering again shows the
     * gate again.
     */
    @Test fun decliningTheAgeGateReturnsToSearch() {
        openDoor()
        tap("いいえ（もどる）")
        waitGone(hasText("18歳以上の方のためのページです"))
        // さがすのトップに戻り、もう一度入っても年齢確認から
        tap("色萌え")
        waitFor(hasText("18歳以上の方のためのページです"))
    }

    companion object {
        fun data(apk: Int) = """{"iro": {
          "sale": {"title": "年末セール", "sub": "最大50%OFF", "end": "{today+10}", "url": "https://colorapp.example/sale"},
          "cats": [{"key": "voice", "name": "ボイス", "url": "https://colorapp.example/voice"}],
          "works": [{"cat": "voice", "id": "v100", "title": "おやすみ前の耳かき", "store": "ひだまり工房", "by": "花守ねね",
            "date": "{today-2}", "url": "https://colorapp.example/voice/v100", "section": "ランキング", "genres": ["耳かき"],
            "people": [{"role": "cv", "label": "声優", "name": "花守ねね"}]}],
          "apk": {"version_code": $apk, "version_name": "1.$apk", "min_version_code": 1, "url": "https://colorapp.example/app", "notes": ["小さな修正"]}
        }}"""
    }
}

/** 色萌え's overlay: a newer version at /v1/app/apk shows the update dialog; あとで closes it. */
@RunWith(RobolectricTestRunner::class)
class IroUpdateTest {
    /**
     * With version_code 12 the dialog appears at launch, with no navigation needed.
     */
    private val backend = BackendRule(IroTest.data(apk = 12))
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * The dialog offers the download page, and あとで dismisses it.
     */
    @Test fun newerApkShowsTheUpdateDialog() {
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("新しい版があります")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("配布のページを開く").assertExists()
        compose.onNodeWithText("あとで").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("新しい版があります")).fetchSemanticsNodes().isEmpty() }
    }
}
