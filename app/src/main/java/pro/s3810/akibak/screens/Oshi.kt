package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.warn

/** シート上部のつまみ */
internal val oshi_pullHandle: @Composable () -> Unit = {
    Box(
        Modifier
            .padding(top = 8.dp, bottom = 12.dp)
            .size(width = 44.dp, height = 5.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(ak.line),
    )
}

internal val oshi_calendarLink: @Composable () -> Unit = {
    Text("カレンダーで見る ›", color = ak.muted, fontSize = 12.sp)
}

/**
 * The RowScope receiver lets this fill a button's content slot. The warn colour and bold weight
 * set this destructive action apart from the neutral OK label.
 */
internal val oshi_unfollowBtn: @Composable RowScope.() -> Unit = {
    Text("推しから外す", color = warn, fontWeight = FontWeight.Bold)
}

internal val oshi_okBtn: @Composable RowScope.() -> Unit = { Text("わかった") }

internal val oshi_tooManyTitle: @Composable () -> Unit = { Text("最推しが多いと通知が増えます") }

/**
 * This copy promises immediate one-by-one alerts for 最推し and batched single alerts for 推し, so it
 * must change if notification grouping changes.
 */
internal val oshi_tooManyText: @Composable () -> Unit = {
    Text("最推しは1件ずつすぐに知らせるよ。多すぎるときは「推し」にすると、出してよい時間ごとにまとめて1通になるよ。")
}
