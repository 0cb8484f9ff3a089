/*
 * Runs a five-step first-launch flow and builds a map search link. TutorialScreen keeps a step
 * index that drives the picture, the title and body, the progress dots and the main button, while
 * the chosen oshi keys, prefecture codes and gender build up in local state. Steps 3 and 4 hand
 * control to permission requesters, whose callbacks write the result to AppStore and then advance.
 * Finishing, from the skip button or from the last step, passes the selections to onDone. mapUrl
 * and enc turn a free-text query into a percent-encoded URL.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Gender
import pro.s3810.akibak.data.OSHI_CHOICES
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.PREFS
import pro.s3810.akibak.data.prefCode
import pro.s3810.akibak.platform.Permission
import pro.s3810.akibak.platform.rememberPermissionRequester
import pro.s3810.akibak.resources.Res
import pro.s3810.akibak.resources.rinka_card
import pro.s3810.akibak.resources.rinka_happy
import pro.s3810.akibak.resources.rinka_smile
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.moe

/** 初回チュートリアル（推しを選ぶ） */
@Composable
fun TutorialScreen(onDone: (List<Oshi>, List<String>, Gender) -> Unit) {
    val store = koinInject<AppStore>()
    // Only step is saveable. The three selections below use remember, so they last only as long as
    // this composition.
    var step by rememberSaveable { mutableIntStateOf(0) }
    var oshiKeys by remember { mutableStateOf(setOf<String>()) }
    // 既定は東京にする。
    var prefCodes by remember { mutableStateOf(setOf("13")) }
    var gender by remember { mutableStateOf(Gender.NoAnswer) }

    // The oshi list follows OSHI_CHOICES order, not the order of taps, and keys with no matching
    // choice are dropped. Prefecture codes are sorted as strings, so {"13", "11"} arrives as
    // ["11", "13"].
    fun finish() = onDone(OSHI_CHOICES.filter { it.key in oshiKeys }, prefCodes.sorted(), gender)
    // Steps run from 0 to 4. On step 4, next() finishes instead of incrementing, so step never
    // goes past 4 and the last advance always ends the flow.
    fun next() = if (step < 4) step++ else finish()

    // 通知・カレンダーの権限リクエスト。結果をストアに記録して次へ進む
    val notifyRequest = rememberPermissionRequester(Permission.Notifications) { granted ->
        store.edit { it.copy(notify = granted) }
        next()
    }
    // This requester is used only on step 4, so its next() call is the one that reaches finish().
    val calendarRequest = rememberPermissionRequester(Permission.Calendar) { granted ->
        store.edit { it.copy(calendarImport = granted) }
        next()
    }

    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 24.dp, vertical = 12.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.End,
        ) {
            // Skip finishes at once with whatever is selected so far, including the default
            // prefecture code. It asks for no permissions, so neither notify nor calendarImport is
            // written on this path.
            TextButton(onClick = { finish() }) { Text("スキップ") }
        }
        // 5ステップ：1=自己紹介／2=推し／3=遠征地域／4=通知／5=カレンダー
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Steps 0, 3 and 4 show only a picture, and steps 1 and 2 hold the pickers. Any step
            // above 3 falls to the else picture.
            when (step) {
                0 -> Image(painterResource(Res.drawable.rinka_card), "星守りんか",
                    Modifier.fillMaxWidth(0.8f), contentScale = ContentScale.Fit)
                1 -> FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Tapping toggles the key in a set, so a choice can never be added twice.
                    OSHI_CHOICES.forEach { o ->
                        FilterChip(
                            selected = o.key in oshiKeys,
                            onClick = { oshiKeys = if (o.key in oshiKeys) oshiKeys - o.key else oshiKeys + o.key },
                            label = { Text(o.name) },
                        )
                    }
                }
                2 -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Each number is an index into PREFS for the chip label, and prefCode
                        // turns it into the stored code. The selected set and the default above
                        // must therefore use the same codes.
                        listOf(12, 13, 10, 11, 26, 22, 39, 0).forEach { n ->
                            val code = prefCode(n)
                            FilterChip(
                                selected = code in prefCodes,
                                onClick = { prefCodes = if (code in prefCodes) prefCodes - code else prefCodes + code },
                                label = { Text(PREFS[n]) },
                            )
                        }
                    }
                    Text("ほかの県は、あとで設定から選べるよ", modifier = Modifier.padding(top = 6.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    Text("性別（任意・統計にだけ使うよ）", modifier = Modifier.padding(top = 18.dp, bottom = 6.dp),
                        fontSize = 12.sp)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                    ) {
                        // Gender is a single choice: tapping a chip replaces the value, and
                        // tapping the selected chip keeps it, so NoAnswer comes back only by
                        // picking it.
                        Gender.entries.forEach { g ->
                            FilterChip(
                                selected = gender == g,
                                onClick = { gender = g },
                                label = { Text(g.label) },
                            )
                        }
                    }
                }
                3 -> Image(painterResource(Res.drawable.rinka_happy), "星守りんか",
                    Modifier.size(200.dp).clip(RoundedCornerShape(100.dp)), contentScale = ContentScale.Fit)
                else -> Image(painterResource(Res.drawable.rinka_smile), "星守りんか",
                    Modifier.size(200.dp).clip(RoundedCornerShape(100.dp)), contentScale = ContentScale.Fit)
            }
        }
        // Titles and bodies use the same step numbers as the picture block above.
        val (title, body) = when (step) {
            0 -> "はじめまして、\n星守りんかです！" to
                "あおぞら企画情報管理部から、アキバと推しの「今」をお届けするよ。"
            1 -> "好きなものを\nえらんでね" to "選んだものの予定と締切を先に出すよ。あとから色も変えられるよ。"
            2 -> "よく行く地域は\nどこかな？" to "近くで開かれるイベントを先に教えるよ。位置情報は使わないよ。"
            3 -> "締切と推しの動きを\nお知らせするね" to "行く・気になるを付けたイベントの前日と当日の朝、締切の3日前と前日、推しの新しいイベントやグッズを知らせるよ。何通も送らないよ。"
            else -> "いつもの予定と\nいっしょに見る？" to "スマホのカレンダー（Google カレンダーも入っていれば）を読んで、予定の重なりを教えるよ。予定はスマホの外に送らないよ。"
        }
        Text(title, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
            style = displayStyle(23.sp, MaterialTheme.colorScheme.onSurface).copy(lineHeight = 32.sp))
        Spacer(Modifier.height(8.dp))
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth())

        // Five dots stand for steps 0 to 4. The current dot is drawn 20dp wide instead of 7dp.
        Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.Center) {
            (0..4).forEach { i ->
                Box(
                    Modifier.padding(3.dp).size(if (i == step) 20.dp else 7.dp, 7.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (i == step) moe else MaterialTheme.colorScheme.outlineVariant)
                )
            }
        }
        // On steps 3 and 4 the button only opens the system dialog. The step advances later, in
        // the requester callback.
        Button(
            onClick = {
                when (step) {
                    3 -> notifyRequest()      // 権限ダイアログを出す→結果待ち→次へ
                    4 -> calendarRequest()    // 同上
                    else -> next()
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) {
            Text(
                when (step) {
                    // With two keys picked, the label reads つぎへ（2つ選択中）.
                    1 -> if (oshiKeys.isEmpty()) "つぎへ" else "つぎへ（${oshiKeys.size}つ選択中）"
                    3 -> "通知を受け取る"
                    4 -> "カレンダーを取り込む"
                    else -> "つぎへ"
                }
            )
        }
        // 通知/カレンダーの「あとで」導線
        if (step >= 3) {
            // On step 3, the later button stores notify as false before moving on. On step 4 it
            // writes nothing, and next() finishes the flow.
            TextButton(onClick = {
                if (step == 3) store.edit { it.copy(notify = false) }
                next()
            }, modifier = Modifier.fillMaxWidth()) { Text("あとで") }
        }
    }
}

/** Google マップ検索 URL */
fun mapUrl(q: String): String = "https://www.google.com/maps/search/?api=1&query=" + enc(q)
/**
 * Percent-encodes the UTF-8 bytes of s, keeping only letters, digits and - _ . ~ as they are.
 * Masking with 0xFF turns a negative byte into 128 to 255, so its high nibble is 8 to F. For
 * example, a byte of -25 becomes 231 = 0xE7 and is written %E7, and a space (32) becomes %20.
 */
fun enc(s: String): String = buildString {
    for (b in s.encodeToByteArray()) when (val c = b.toInt() and 0xFF) {
        in 'a'.code..'z'.code, in 'A'.code..'Z'.code, in '0'.code..'9'.code, '-'.code, '_'.code, '.'.code, '~'.code -> append(c.toChar())
        else -> { append('%'); append("0123456789ABCDEF"[c shr 4]); append("0123456789ABCDEF"[c and 0xF]) }
    }
}
