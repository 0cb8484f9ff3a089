package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.ui.OutMark
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.TierMark
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.moe

// 段階ごとの通知のしくみ
internal val lambda661282208: @Composable ColumnScope.() -> Unit
    @JvmName("lambda661282208")
    get() = _lambda661282208

/**
 * Held in a top-level val, so the lambda is built once and the same instance is reused on every
 * recomposition.
 */
private val _lambda661282208: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            "推しにしているタレントの YouTube の配信（ライブ・プレミア公開）は、段階で知らせ方が決まるよ。",
            color = ak.muted,
            fontSize = 12.sp
        )
        // List order is the on-screen row order. Yuru and Kininaru show the same text.
        listOf(
            Tier.Saioshi to "始まる10分前と、始まったとき",
            Tier.Oshi to "始まったときだけ",
            Tier.Yuru to "知らせない（カレンダーのマイに出るだけ）",
            Tier.Kininaru to "知らせない（カレンダーのマイに出るだけ）"
        ).forEach { (tier, s) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TierMark(tier = tier, size = 12)
                Spacer(Modifier.width(6.dp))
                // Each line reads as the tier label, a full-width colon, then the text, e.g.
                // "<label>：始まったときだけ".
                Text("${tier.label}：$s", color = ak.ink, fontSize = 12.sp)
            }
        }
        Text(
            "「マイに追加」した推し以外の配信は、カレンダーに出るだけで通知はしないよ。",
            color = ak.muted, fontSize = 11.5.sp
        )
    }
}

// OutMark
internal val lambda_1730242235: @Composable () -> Unit
    /**
     * This JVM name keeps the minus sign, which a Kotlin identifier cannot hold, so the getter is
     * reachable under exactly this name.
     */
    @JvmName("lambda-1730242235")
    get() = _lambda_1730242235

private val _lambda_1730242235: @Composable () -> Unit = {
    OutMark()
}

internal val lambda_1561098460: @Composable () -> Unit
    @JvmName("lambda-1561098460")
    get() = _lambda_1561098460

private val _lambda_1561098460: @Composable () -> Unit = {
    OutMark()
}

// 依存クレジット
internal val lambda1890191947: @Composable ColumnScope.() -> Unit
    @JvmName("lambda1890191947")
    get() = _lambda1890191947

private val _lambda1890191947: @Composable ColumnScope.() -> Unit = {
    LIBRARIES.forEachIndexed { i, (name, license) ->
        if (i > 0) RowLine()
        SRow(name, license)
    }
}

// 「消す」
internal val lambda_1151273365: @Composable () -> Unit
    @JvmName("lambda-1151273365")
    get() = _lambda_1151273365

private val _lambda_1151273365: @Composable () -> Unit = {
    Text("消す", color = moe, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

// 空のブロック
internal val lambda_1026597506: @Composable () -> Unit
    @JvmName("lambda-1026597506")
    get() = _lambda_1026597506

/**
 * Emits no UI. It is a no-op content slot.
 */
private val _lambda_1026597506: @Composable () -> Unit = { }
