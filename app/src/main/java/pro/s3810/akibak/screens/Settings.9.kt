package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.resources.Res
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.GroupLabel
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.moe

@Composable
private fun LicensesPage() {
    GroupLabel("書体（見出し）", 0.dp)
    // 同梱の書体ふたつの文面を出す。読めなければ空のまま。
    listOf(
        "Dela Gothic One" to "files/licenses/dela_gothic_one_ofl.txt",
        "DotGothic16" to "files/licenses/dot_gothic16_ofl.txt",
    ).forEach { (name, path) ->
        var text by remember(path) { mutableStateOf<String?>(null) }
        // Keyed by path, so each font keeps its own loaded text and open state across
        // recompositions.
        var open by remember(path) { mutableStateOf(false) }
        // Reads the file once per path, in the background, before the row is ever opened.
        LaunchedEffect(path) {
            // Any read or decode failure becomes null, which later shows as empty text.
            text = runCatching { Res.readBytes(path).decodeToString() }.getOrNull()
        }
        SettingGroup(modifier = Modifier.padding(bottom = 8.dp)) {
            SRow(name, "SIL Open Font License 1.1", AkIcons.doc, value = {
                Text(
                    text = if (open) "閉じる" else "全文",
                    color = moe, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }, onClick = { open = !open })
            // The full text appears only while open; tapping the row toggles it.
            if (open) {
                RowLine()
                Text(
                    text.orEmpty(), modifier = Modifier.padding(14.dp),
                    color = ak.muted, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
        }
    }

    GroupLabel("ライブラリ")
    SettingGroup {
        KmdClipboardRow()
    }
    Note("Apache License 2.0 の全文：https://www.apache.org/licenses/LICENSE-2.0")
}
