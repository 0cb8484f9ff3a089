/*
 * Composable lambdas held in vals, typed for slots with no receiver, a BoxScope receiver or a
 * RowScope receiver.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pro.s3810.akibak.ui.OutMark
import pro.s3810.akibak.ui.PlayBadge
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle

/** Vtuber 画面で使い回す、状態を持たない Composable 部品。 */
internal object VtuberParts {
    val pickTalentTitle: @Composable () -> Unit = {
        Text(
            "タレントを選んで推す",
            style = displayStyle(18.sp, ak.ink)
        )
    }

    /**
     * The BoxScope receiver lets this be passed to box-content slots, and the badge size stays
     * fixed at 28.dp.
     */
    val photoPlayBadge: @Composable BoxScope.() -> Unit = {
        PlayBadge(28.dp)
    }

    val outMark: @Composable () -> Unit = {
        OutMark()
    }

    /**
     * The RowScope receiver matches row-content slots such as a Material3 Button's content.
     */
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("閉じる")
    }
}
