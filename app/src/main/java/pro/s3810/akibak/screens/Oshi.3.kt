package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.Tier
import pro.s3810.akibak.data.isAsmrKey
import pro.s3810.akibak.data.oshiByTier
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.TierDiagram
import pro.s3810.akibak.ui.TierMark
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.moe

fun oshiSub(o: Oshi): String {
    val where = listOfNotNull(o.venue, o.town.takeIf { it.isNotBlank() }).joinToString(" ・ ")
    val s = (if (where.isNotBlank()) where + "　" else "") + o.tier.label
    // The ASMR prefix goes in front of the whole line, location included.
    return if (isAsmrKey(o.key)) "ASMR・" + s else s
}

@Composable
private fun MyOshi(open: (String) -> Unit, onFind: () -> Unit, openAsmr: (String, String) -> Unit) {
    val store = koinInject<AppStore>()
    val st by store.state.collectAsStateWithLifecycle()
    val showOshi = LocalOshiSheet.current
    val by = oshiByTier(st)
    val asmr = by.filter { isAsmrKey(it.key) }
    // 通常の推しは ASMR 以外
    val nonAsmr = by - asmr.toSet()
    // The empty card does not return early, so the tier guide and event lists below still render.
    if (by.isEmpty()) {
        Spacer(Modifier.height(14.dp))
        EmptyCard("まだ推しがいないよ。「推しをさがす」から事務所・タレント・ジャンルを選んでね。")
        Spacer(Modifier.height(10.dp))
        PillButton("推しをさがす", Modifier.fillMaxWidth(), true, onClick = onFind)
    }
    // Sections run from the last declared Tier to the first, and a tier with no entries gets no
    // header.
    Tier.values().reversed().forEach { tier ->
        val list = nonAsmr.filter { it.tier == tier }
        if (list.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                TierMark(tier, 14)
                Spacer(Modifier.width(8.dp))
                Text(tier.label, Modifier.weight(1f), style = displayStyle(15.sp, ak.ink))
                Text("${list.size}件", color = ak.muted, fontSize = 12.sp)
            }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                list.forEach { o ->
                    OshiRowCard(o.name, oshiSub(o), Color(o.color), { showOshi(o) }) {
                        TierMark(o.tier, 13)
                        Spacer(Modifier.width(4.dp))
                        Icon(AkIcons.chev, null, Modifier.size(16.dp), tint = ak.muted)
                    }
                }
            }
        }
    }
    if (asmr.isNotEmpty()) {
        Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(AkIcons.asmr, null, Modifier.size(15.dp), tint = moe)
            Spacer(Modifier.width(8.dp))
            Text("ASMR の CV・サークル", Modifier.weight(1f), style = displayStyle(15.sp, ak.ink))
            Text("${asmr.size}件", color = ak.muted, fontSize = 12.sp)
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            asmr.forEach { o ->
                OshiRowCard(o.name, oshiSub(o) + "・" + o.tier.label, Color(o.color), { showOshi(o) }) {
                    TierMark(o.tier, 13)
                    Spacer(Modifier.width(4.dp))
                    Icon(AkIcons.chev, null, Modifier.size(16.dp), tint = ak.muted)
                }
            }
        }
        // 推しの CV・サークルの新作 ASMR
        AsmrNewSection(st, openAsmr, 10)
    }

    SecHead("段階", "段階と通知の量")
    TierDiagram()
    Note("ハートを押すと段階が変わります。色は推しを押して選べます。")
    EventsOrNull { events ->
        Spacer(Modifier.height(16.dp))
        ActList(events, done = false,
            thrKey = { "${st.settings.notify}:${it.notifyMin}" },
            isOn = { it.id in st.reminded })
        Spacer(Modifier.height(16.dp))
        SecHead("終わったこと", "抽選・譲渡は終了をお知らせします")
        // Here isOn is the inverse of the reminded check used for the open list above.
        ActList(events, done = true, isOn = { it.id !in st.reminded }, onTap = open,
            isFollow = { it.key in st.followed })
        Spacer(Modifier.height(8.dp))
    }
}
