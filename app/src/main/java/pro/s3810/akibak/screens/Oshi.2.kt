package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.collections.listOf
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.talentOf
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.Grad
import pro.s3810.akibak.ui.RoundButton
import pro.s3810.akibak.ui.Seg

private val GENRES = listOf(
    Door("vtuber", "VTuber", "事務所から", Grad.Vtuber),
    Door("cos",  "コスプレ", "ジャンル", Grad.Cos),
    Door("tcg",  "TCG", "カード", Grad.Tcg),
    Door("asmr", "ASMR", "CV・サークル", Grad.Asmr),
)

/** 推しの subline: ASMRはCV/サークル、VTはタレントなら所属（事務所名）が引けて出る */
fun oshiSub(o: Oshi): String = when {
    o.key.startsWith("cv:") -> "ASMR の CV（声優）"
    o.key.startsWith("circle:") -> "ASMR のサークル"
    o.key.startsWith("talent:") -> {
        val t = talentOf(o.key)
        // If talentOf finds nothing, or no agency in VT_AGENCIES matches "agency:" plus the
        // talent's first value, the subline falls back to "タレント".
        VT_AGENCIES.firstOrNull { it.key == "agency:${t?.first}" }?.name ?: "タレント"
    }
    o.key.startsWith("agency:") -> "事務所ぜんぶ"
    o.key.startsWith("game:") -> "カード"
    else -> "ジャンル"
}

/** "#RRGGBB" / "RRGGBB" を不透明な Color に。6桁の16進でなければ null */
fun parseHex(hex: String?): Color? =
    hex?.removePrefix("#")
        ?.takeIf { it.length == 6 }
        ?.toLongOrNull(16)
        ?.let { Color(it or 0xFF000000) }

@Composable
fun OshiScreen(
    modifier: Modifier,
    open: (String) -> Unit,
    openAgency: (String) -> Unit,
    openTalent: (String, String?) -> Unit,
    openAsmr: (String, String) -> Unit = { _, _ -> }
) {
    // 0 = わたしの推し / 1 = 推しをさがす（既定はわたしの推し）
    var tab by rememberSaveable { mutableStateOf(0) }
    // Padding comes after verticalScroll, so the scroll area fills the full width while the
    // content stays inset by 16dp.
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        AppBar(
            title = "推し",
            trailing = {
                // “推しを足す” はマイ推しのときだけ（さがすタブへ送る）
                if (tab == 0) RoundButton(AkIcons.plus, "推しを足す") { tab = 1 }
            },
        )
        // The label order must match the tab values: index 0 is my oshi and index 1 is find, and
        // the same numbers are checked in the AppBar and below.
        Seg(listOf("わたしの推し", "推しをさがす"), tab) { tab = it }
        // onAdd switches to the find tab, just like the AppBar plus button.
        if (tab == 0) MyOshi(open = open, onAdd = { tab = 1 }, openAsmr = openAsmr)
        else FindOshi(openAgency = openAgency, openTalent = openTalent, openAsmr = openAsmr)
        // The bottom gap sits inside the scrolled column, so the last item never ends flush with
        // the bottom edge.
        Spacer(Modifier.height(24.dp))
    }
}
