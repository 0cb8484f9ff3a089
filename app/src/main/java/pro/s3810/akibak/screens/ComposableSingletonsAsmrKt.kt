package pro.s3810.akibak.screens

import androidx.compose.runtime.Composable
import pro.s3810.akibak.ui.OutMark

/**
 * Composable content shared by the Asmr screen.
 */
object `ComposableSingletons$AsmrKt` {

    /**
     * No receiver scope, so it fits slots typed as plain composable lambdas.
     */
    internal val `lambda$-841136202`: @Composable (() -> Unit) = {
        OutMark()
    }
}
