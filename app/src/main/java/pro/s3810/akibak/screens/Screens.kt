package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets these labels be passed straight as button content.
 */
internal val oshi_seriesLink_btn: @Composable RowScope.() -> Unit = { Text("スキップ") }

internal val oshi_seriesLink_txt: @Composable RowScope.() -> Unit = { Text("あとで") }
