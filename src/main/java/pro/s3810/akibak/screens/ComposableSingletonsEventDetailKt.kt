package pro.s3810.akibak.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import pro.s3810.akibak.ui.OutMark

/**
 * Holds one shared lambda per call site. Each is built once when the object is first used and then
 * reused. The casts back to function types are unchecked, which is why the warning is suppressed.
 */
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$EventDetailKt` {
  /**
   * The key 224774999 must stay unique in this object and match the one passed to traceEventStart.
   * A different key makes the runtime treat the content as a new group, so its remembered state is
   * dropped. false marks the instance as untracked, which fits a body that captures nothing.
   */
  internal val `lambda$224774999`: (Composer, Int) -> Unit =
      composableLambdaInstance(224774999, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C175@10968L9:EventDetail.kt#9piozm")
    // Skipping is allowed only when changed masked with 0b0011 is exactly 0b0010. For example, 2
    // may skip, while 3 (bit 0 set) or 0 runs the body.
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 1)) {
      // Start and end are each guarded, so nothing is traced while tracing is off.
      if (isTraceInProgress()) {
        traceEventStart(224774999, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$EventDetailKt.lambda\$224774999.<anonymous> (EventDetail.kt:175)")
      }
      OutMark(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // A skipped run must still move past this group, or the slots of the following siblings
      // would no longer line up.
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit

  internal val `lambda$-1055005111`: (Composer, Int) -> Unit =
      composableLambdaInstance(-1055005111, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C177@11216L9:EventDetail.kt#9piozm")
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1055005111, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$EventDetailKt.lambda\$-1055005111.<anonymous> (EventDetail.kt:177)")
      }
      OutMark(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit

  internal val `lambda$1931810994`: (Composer, Int) -> Unit =
      composableLambdaInstance(1931810994, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C178@11366L9:EventDetail.kt#9piozm")
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1931810994, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$EventDetailKt.lambda\$1931810994.<anonymous> (EventDetail.kt:178)")
      }
      OutMark(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit

  internal val `lambda$-395872576`: (Composer, Int) -> Unit =
      composableLambdaInstance(-395872576, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C186@11907L9:EventDetail.kt#9piozm")
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-395872576, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$EventDetailKt.lambda\$-395872576.<anonymous> (EventDetail.kt:186)")
      }
      OutMark(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit

  internal val `lambda$1209763689`: (Composer, Int) -> Unit =
      composableLambdaInstance(1209763689, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C188@12099L9:EventDetail.kt#9piozm")
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1209763689, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$EventDetailKt.lambda\$1209763689.<anonymous> (EventDetail.kt:188)")
      }
      OutMark(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit

  internal val `lambda$91583176`: (Composer, Int) -> Unit =
      composableLambdaInstance(91583176, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C190@12296L9:EventDetail.kt#9piozm")
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(91583176, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$EventDetailKt.lambda\$91583176.<anonymous> (EventDetail.kt:190)")
      }
      OutMark(composer, 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit
}
