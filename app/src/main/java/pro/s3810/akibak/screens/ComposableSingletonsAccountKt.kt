package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels and dialog texts shared by the Account screen.
 */
object `ComposableSingletons$AccountKt` {

    /**
     * Cancel label; lambda$98765594 holds the same text, so rewording needs both.
     */
    internal val `lambda$-1608979528`: @Composable (RowScope.() -> Unit) = {
        Text("やめる")
    }

    internal val `lambda$-2070972165`: @Composable (RowScope.() -> Unit) = {
        Text("今すぐそろえる")
    }

    internal val `lambda$-2109132238`: @Composable (RowScope.() -> Unit) = {
        Text("ログアウト")
    }

    /**
     * The error color marks the confirming delete as destructive.
     */
    internal val `lambda$-1798731172`: @Composable (RowScope.() -> Unit) = {
        Text("削除する", color = MaterialTheme.colorScheme.error)
    }

    /**
     * Dialog body: deletion cannot be undone and blocks login on other devices, while this device
     * keeps its local oshi and settings.
     */
    internal val `lambda$-1811885868`: @Composable (() -> Unit) = {
        Text("アカウントと、アカウントに保存した推し・設定を削除するよ。もとに戻せないよ。パソコンなどほかの端末でもログインできなくなるよ。この端末の推しと設定はそのまま残るよ。")
    }

    internal val `lambda$-613150603`: @Composable (() -> Unit) = {
        Text("アカウントを削除する？")
    }

    internal val `lambda$98765594`: @Composable (RowScope.() -> Unit) = {
        Text("やめる")
    }

    internal val `lambda$-1452998986`: @Composable (RowScope.() -> Unit) = {
        Text("外す", color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda$-1597611706`: @Composable (RowScope.() -> Unit) = {
        Text("アカウントを削除", color = MaterialTheme.colorScheme.error)
    }
}
