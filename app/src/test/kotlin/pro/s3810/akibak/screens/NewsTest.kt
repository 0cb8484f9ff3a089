/*
 * Checks the news tab against five items placed around today. The unread count comes from
 * NewsRepository's state. The badge is found by rendering the window and scanning the tab's
 * pixels, while list order and the read actions go through the UI. A second class serves a
 * force_update and checks that its dialog stays up.
 */
package pro.s3810.akibak.screens

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pro.s3810.akibak.BackendRule
import pro.s3810.akibak.data.NewsRepository
import pro.s3810.android.akibak.MainActivity

/**
 * Shared by both classes here; it polls up to 15 s for an exact text match.
 */
private fun AndroidComposeTestRule<*, *>.waitFor(text: String) = waitUntil(15_000) {
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}

/** Job 6: the news list by the device clock, urgent first; the unread badge; read one, then all. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsTest {
    /**
     * n-later starts in two days and n-over ended yesterday, so only the other three are listed
     * and count as unread.
     */
    private val backend = BackendRule("""{"news": [
      {"id": "n-old", "title": "先月のお知らせ", "published_at": "{today-20}T09:00:00+09:00"},
      {"id": "n-new", "title": "今日のお知らせ", "published_at": "{today}T00:00:00+09:00"},
      {"id": "n-urgent", "priority": "urgent", "title": "障害のお知らせ", "published_at": "{today-3}T09:00:00+09:00"},
      {"id": "n-later", "title": "まだ先のお知らせ", "starts_at": "{today+2}T00:00:00+09:00"},
      {"id": "n-over", "title": "終わったお知らせ", "published_at": "{today-5}T09:00:00+09:00", "ends_at": "{today-1}T00:00:00+09:00"}
    ]}""")
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private fun unread() = GlobalContext.get().get<NewsRepository>().state.value.unread
    /**
     * Whether the news tab draws its badge (the live red). NavigationBarItem clears its icon's
     * semantics when a label shows, so the badge is looked for in the drawn tab.
     */
    private fun badgeShown(): Boolean {
        // Waiting for idle first makes the drawn frame reflect the latest state.
        compose.waitForIdle()
        val tab = compose.onNode(hasText("お知らせ") and isSelectable()).fetchSemanticsNode().boundsInRoot
        lateinit var bitmap: Bitmap
        compose.runOnUiThread {
            val view = compose.activity.window.decorView
            // The decor view is drawn into a bitmap on the UI thread; native graphics mode makes
            // the drawing produce real pixels.
            bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
        }
        // Any single pixel of the exact colour inside the tab's bounds counts as the badge.
        return (tab.left.toInt() until tab.right.toInt()).any { x ->
            (tab.top.toInt() until tab.bottom.toInt()).any { y -> bitmap.getPixel(x, y) == 0xFFE5243B.toInt() }
        }
    }
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test fun listBadgeAndRead() {
        compose.waitUntil(15_000) { unread() == 3 }
        assertTrue(badgeShown())
        compose.onNode(hasText("お知らせ") and isSelectable()).performClick()
        compose.waitFor("障害のお知らせ")
        // The urgent item comes first despite being from today-3; the rest are newest first.
        assertTrue(top("障害のお知らせ") < top("今日のお知らせ") && top("今日のお知らせ") < top("先月のお知らせ"))
        compose.onNodeWithText("まだ先のお知らせ").assertDoesNotExist()
        compose.onNodeWithText("終わったお知らせ").assertDoesNotExist()
        compose.onNodeWithText("今日のお知らせ").performClick()
        compose.waitFor("戻る")
        compose.onNodeWithText("戻る").performClick()
        compose.waitFor("すべて既読")
        // Opening one item marks it read, so the count goes from 3 to 2 and the badge stays.
        assertEquals(2, unread())
        assertTrue(badgeShown())
        compose.onNodeWithText("すべて既読").performClick()
        // The all-read button is gone once nothing is unread, and the badge with it.
        compose.onNodeWithText("すべて既読").assertDoesNotExist()
        assertFalse(badgeShown())
    }
}

/** Job 6: a force_update whose min_version is above this build keeps its dialog up (no あとで, back does not close it). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ForceUpdateTest {
    private val backend = BackendRule("""{"news": [], "force_update": {"min_version": "9.0.0", "message": "新しい版にしてね"}}""")
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    @Test fun blockingDialogStays() {
        compose.waitFor("新しい版にしてね")
        compose.onNodeWithText("あとで").assertDoesNotExist()
        // Unlike pressBack, this does not fail if the press would close the app.
        Espresso.pressBackUnconditionally()
        compose.waitForIdle()
        // The dialog title is still there after back.
        compose.onNodeWithText("アプリを更新してください").assertExists()
    }
}
