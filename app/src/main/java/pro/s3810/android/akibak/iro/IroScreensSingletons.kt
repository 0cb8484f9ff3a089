package pro.s3810.android.akibak.iro

import androidx.compose.runtime.Composable
import pro.s3810.akibak.ui.OutMark

/**
 * Top-level vals hold one lambda instance each, so every use passes the same reference.
 */
internal val outMarkAt286: @Composable () -> Unit = @Composable { OutMark() }

internal val outMarkAt332: @Composable () -> Unit = @Composable { OutMark() }

internal val outMarkAt458: @Composable () -> Unit = @Composable { OutMark() }

internal val outMarkAt460: @Composable () -> Unit = @Composable { OutMark() }
