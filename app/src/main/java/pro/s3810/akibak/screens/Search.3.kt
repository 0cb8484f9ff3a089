package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pro.s3810.akibak.Extras
import pro.s3810.akibak.api.figuresSoon
import pro.s3810.akibak.api.vtTalents
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.DoorTile
import pro.s3810.akibak.ui.Rail
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.live

// ───────── トップ（検索バー＋カテゴリ扉＋いまライブ＋もうすぐ発売）────────────
@Composable
private fun SearchTop(prefs: Prefs, onCat: (String) -> Unit, open: (String) -> Unit, openTalent: (String, String) -> Unit, openExtra: () -> Unit) {
    // rememberSaveable keeps the query across configuration changes.
    var q by rememberSaveable { mutableStateOf("") }
    AppBar("さがす")
    SearchField(q, "イベント・タレントをさがす") { q = it }

    val key = q.replace(" ", "").replace("　", "").lowercase()
    if (key.isNotEmpty()) {
        // 推しのイベントと タレント名 を一括検索
        val talentLoad = rememberMoe("vtuber-talents") { hh, cwd -> vtTalents(hh, cwd).takeIf { it.isNotEmpty() } }
        EventsOrNull { events ->
            val talents = talentLoad.value?.filter {
                // Talents match on any of these four fields after removing half-width spaces and
                // lowercasing.
                it.white.replace(" ", "").lowercase().contains(key) ||
                    it.yellow.replace(" ", "").lowercase().contains(key) ||
                    it.kana.replace(" ", "").lowercase().contains(key) ||
                    it.black.replace(" ", "").lowercase().contains(key)
            }.orEmpty()
            // The keyword branches match the raw q, so "中の人" plus a trailing space falls through
            // to the product-name search.
            val envs = events.filter { e ->
                when (q) {
                    "中の人" -> e.staff.contains("中の人")
                    "ゲスト" -> e.staff.contains("ゲスト")
                    "対象物" -> e.targetIds.isNotEmpty()
                    else -> e.targetIds.any { pid ->
                        prefs.isFav(pid) && products.find { it.id == pid }
                            ?.let { p -> (p.bt + p.gen + p.gr).replace(" ", "").lowercase().contains(key) } == true
                    }
                }
            }
            if (talents.isEmpty() && envs.isEmpty())
                EmptyMsg("「$q」に一致するイベント・タレントが見つかりません")
            else Column(Modifier.fillMaxWidth().padding(horizontal = Sp.screenH)) {
                talents.forEach { t ->
                    TalentRow(t) {
                        // A hex not in EM_COLOR is replaced by a fixed default before opening the
                        // talent.
                        val em = if (t.hex in EM_COLOR) t.hex else "000041"
                        openTalent(t.id, em)
                    }
                }
                envs.forEach { ev ->
                    EventRow(ev, Tint.bySource(ev.name), prefs.isFav(ev.id)) { open(ev.id) }
                }
            }
        }
        // Returning here hides the category doors, feed, LIVE and SOON sections while a query is
        // typed.
        return
    }

    Spacer(Modifier.height(12.dp))
    DoorGrid(CAT_DOORS) { onCat(it) }
    // Extra サイトがあれば入口タイルを出す
    Extras.site?.let { s ->
        DoorTile(s.doorTitle, s.doorSub, s.doorIcon, s.doorGrad,
            Modifier.fillMaxWidth().padding(top = 8.dp), onClick = openExtra)
    }

    EventsOrNull { events ->
        // ─ あなたの推しのイベント（予定フィード） ─
        val fav = events.filter { ev -> ev.targetIds.any { prefs.isFav(it) } }
        if (fav.isNotEmpty()) {
            SecHead("あなたの推しのイベント", "♡ 推し予定フィード") {}
            // The favourite feed shows at most four events.
            fav.take(4).forEach { ev ->
                EventRow(ev, Tint.bySource(ev.name), true) { open(ev.id) }
            }
            Spacer(Modifier.height(4.dp))
        }

        // ─ 個別タレント ─
        SecHead("個別タレント", "EMさん主催・ライバー参加イベントを一括検索") { onCat("vtuber") }
    }

    // ─ いまライブ（VTuber）─
    val lives = rememberLiveSoon().value ?: emptyList()
    if (lives.isNotEmpty()) {
        SecHead("LIVE", "いま配信中・もうすぐ", live) { onCat("vtuber") }
        Rail { lives.forEach { s -> StreamCardW(s, prefs, w = 210) } }
    }

    // ─ もうすぐ発売（フィギュア）─
    val featured = rememberMoe("figures-soon") { hh, cwd -> figuresSoon(hh, cwd) }.value ?: emptyList()
    if (featured.isNotEmpty()) {
        SecHead("SOON", "もうすぐ発売") { onCat("figure") }
        Rail { featured.forEach { p -> ProductCardW(p, w = 170) } }
    }
}
