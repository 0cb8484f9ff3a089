package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.s3810.akibak.ui.EmptyCard

@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$HomeKt` {
  /**
   * The LazyItemScope receiver is unused. The mask 0b00010001 checks bits 0 and 4, so 16 may skip
   * while 17 or 0 runs the body.
   */
  internal val `lambda$-1397207844`: (LazyItemScope, Composer, Int) -> Unit =
      composableLambdaInstance(-1397207844, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C120@5892L50:Home.kt#9piozm")
    if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1397207844, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$HomeKt.lambda\$-1397207844.<anonymous> (Home.kt:120)")
      }
      // 0b00000110 (6) flags the first argument, a literal string, as static, so EmptyCard need
      // not compare it with the previous value.
      EmptyCard("イベントを開いて「行く」「気になる」を押すか、推しを選ぶと、ここに出るよ。",
          composer, 0b00000110)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (LazyItemScope, Composer, Int) -> Unit

  internal val `lambda$1999628357`: (LazyItemScope, Composer, Int) -> Unit =
      composableLambdaInstance(1999628357, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C124@6206L26:Home.kt#9piozm")
    if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1999628357, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$HomeKt.lambda\$1999628357.<anonymous> (Home.kt:124)")
      }
      EmptyCard("受付中の締切はありません。", composer, 0b00000110)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (LazyItemScope, Composer, Int) -> Unit

  internal val `lambda$692114172`: (LazyItemScope, Composer, Int) -> Unit =
      composableLambdaInstance(692114172, false) { _: LazyItemScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C146@7610L30:Home.kt#9piozm")
    if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(692114172, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$HomeKt.lambda\$692114172.<anonymous> (Home.kt:146)")
      }
      // 24.dp never changes, so the modifier argument gets the same static flag 6 as the texts
      // above.
      Spacer(Modifier.height(24.dp), composer, 0b00000110)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (LazyItemScope, Composer, Int) -> Unit
}
