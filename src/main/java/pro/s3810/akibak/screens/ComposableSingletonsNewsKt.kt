package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight
import pro.s3810.akibak.platform.platformName
import pro.s3810.akibak.ui.moe

/**
 * Every lambda here captures nothing, so one instance per call site is enough.
 */
@Suppress("UNCHECKED_CAST")
public object `ComposableSingletons$NewsKt` {
  internal val `lambda$-951079367`: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-951079367, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C181@8700L56:News.kt#9piozm")
    if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-951079367, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$NewsKt.lambda\$-951079367.<anonymous> (News.kt:181)")
      }
      val bold = FontWeight.Bold
      // 1572870 is 6 plus 0b011 shifted to bits 19–21, which marks the text and the seventh
      // argument (bold) as static. 262074 is the all-defaults mask 262142 minus bits 2 and 6,
      // because color and font weight are passed. The 0L and null values at defaulted positions
      // are replaced by defaults.
      Text("すべて既読", null, moe, null, 0L, null, bold, null, 0L, null, null, 0L, 0, false, 0, 0, null,
          null, composer, 1572870, 0, 262074)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (RowScope, Composer, Int) -> Unit

  internal val `lambda$-2082487417`: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(-2082487417, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C189@9298L12:News.kt#9piozm")
    if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-2082487417, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$NewsKt.lambda\$-2082487417.<anonymous> (News.kt:189)")
      }
      // 262142 is 2^18 − 2. All seventeen arguments after the text take their defaults, and bit 0
      // stays clear because the text is always supplied.
      Text("読み直す", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
          composer, 6, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (RowScope, Composer, Int) -> Unit

  /**
   * This lambda has no RowScope receiver, so it uses the two-bit mask 0b0011 instead of
   * 0b00010001.
   */
  internal val `lambda$-1060732665`: (Composer, Int) -> Unit =
      composableLambdaInstance(-1060732665, false) { composer: Composer, changed: Int ->
    sourceInformation(composer, "C264@13469L20:News.kt#9piozm")
    if (composer.shouldExecute(changed and 0b0011 != 0b0010, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(-1060732665, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$NewsKt.lambda\$-1060732665.<anonymous> (News.kt:264)")
      }
      Text("アプリを更新してください", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
          null, null, composer, 6, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (Composer, Int) -> Unit

  internal val `lambda$1972484851`: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1972484851, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C266@13653L71:News.kt#9piozm")
    if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1972484851, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$NewsKt.lambda\$1972484851.<anonymous> (News.kt:266)")
      }
      // The label depends on platformName, so changed is 0 rather than 6 and the text is not
      // treated as static. Any value other than "ios" shows the Google Play label.
      Text(if (platformName == "ios") "App Store で更新" else "Google Play で更新", null, 0L, null, 0L, null,
          null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (RowScope, Composer, Int) -> Unit

  internal val `lambda$1027560681`: (RowScope, Composer, Int) -> Unit =
      composableLambdaInstance(1027560681, false) { _: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C267@13810L11:News.kt#9piozm")
    if (composer.shouldExecute(changed and 0b00010001 != 0b00010000, changed and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1027560681, changed, -1,
            "pro.s3810.akibak.screens.ComposableSingletons\$NewsKt.lambda\$1027560681.<anonymous> (News.kt:267)")
      }
      Text("あとで", null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
          composer, 6, 0, 262142)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  } as (RowScope, Composer, Int) -> Unit
}
