package pro.s3810.android.akibak.iro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Labels for button row slots; each label shares one instance across uses.
 */
internal val laterButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text("あとで") }

internal val openDistributionPageButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text("配布のページを開く") }
