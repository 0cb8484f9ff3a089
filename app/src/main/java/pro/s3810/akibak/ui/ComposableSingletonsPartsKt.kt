package pro.s3810.akibak.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$PartsKt` {
    /**
     * This lambda's body holds only the trace calls, so invoking it emits no UI for the row.
     */
    internal var `lambda$_1517835716`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1517835716,
        false,
    ) { _: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C:Parts.kt#dagdhf")
        // The body runs unless changed has bit 0x10 set and bit 0x01 clear; otherwise
        // skipToGroupEnd leaves the group untouched.
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                // Start and end are guarded separately by isTraceInProgress, so both checks must
                // see the same tracing state to stay paired.
                traceEventStart(
                    -1517835716,
                    changed,
                    -1,
                    "pro.s3810.akibak.ui.ComposableSingletons\$PartsKt.lambda\$-1517835716.<anonymous> (Parts.kt:79)",
                )
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Like the row lambda, this body emits nothing inside the box beyond tracing.
     */
    internal var `lambda$_392182971`: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(
        -392182971,
        false,
    ) { _: BoxScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C:Parts.kt#dagdhf")
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-392182971, changed, -1, "pro.s3810.akibak.ui.ComposableSingletons\$PartsKt.lambda\$-392182971.<anonymous> (Parts.kt:178)")
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<BoxScope, Composer, Int, Unit>
}
