package pro.s3810.akibak

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import pro.s3810.akibak.ui.Grad

/**
 * 一个附加站点。
 * [path] 为传给该站界面的路径。
 */
interface ExtraSite {
    /** 入口卡片标题 / 副标题 / 渐变 / 图标 */
    val doorTitle: String
    val doorSub: String
    val doorGrad: Grad
    val doorIcon: ImageVector

    /**
     * Takes no parameters, so its content comes only from the site itself.
     */
    @Composable
    fun Overlay()

    /**
     * The caller supplies the path and decides what onBack does.
     */
    @Composable
    fun Screen(path: String, onBack: () -> Unit)
}
