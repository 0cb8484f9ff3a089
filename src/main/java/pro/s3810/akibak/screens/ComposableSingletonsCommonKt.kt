package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.s3810.akibak.ui.PlayBadge

/**
 * Composable content shared by the common screen parts.
 */
object `ComposableSingletons$CommonKt` {

    /**
     * Retry label; the RowScope receiver lets it fill a Row-based content slot.
     */
    internal val `lambda$1775519632`: @Composable (RowScope.() -> Unit) = {
        Text("もう一度")
    }

    /**
     * Label for switching the connection target back to production.
     */
    internal val `lambda$-423118148`: @Composable (RowScope.() -> Unit) = {
        Text("接続先を本番に戻す")
    }

    // Overlay for a photo: a play badge of 28 dp.
    internal val `lambda$-365489834`: @Composable (BoxScope.() -> Unit) = {
        PlayBadge(28.dp)
    }
}
