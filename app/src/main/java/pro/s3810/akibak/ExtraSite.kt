/*
 * Contract for one add-on site: entry-card texts, gradient and icon, plus two composables.
 */
package pro.s3810.akibak

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import pro.s3810.akibak.ui.Grad

/**
 * 追加のサイト1つ。
 * [path] はそのサイトの画面に渡すパス。
 */
interface ExtraSite {
    /** 入口カードのタイトル / サブタイトル / グラデーション / アイコン */
    val doorTitle: String
    val doorSub: String
    val doorGrad: Grad
    val doorIcon: ImageVector

    /**
     * Takes no arguments, so whatever it draws comes from the implementation's own state.
     */
    @Composable
    fun Overlay()

    @Composable
    fun Screen(path: String, onBack: () -> Unit)
}
