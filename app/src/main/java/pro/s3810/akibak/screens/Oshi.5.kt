package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.serialization.json.jsonPrimitive
import org.koin.compose.koinInject
import pro.s3810.akibak.api.vtAgencies
import pro.s3810.akibak.api.vtTalents
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.OSHI_CHOICES
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.talentOshi
import pro.s3810.akibak.ui.Denno
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.SecHead

private val GENRES = listOf(
    Door("cos", "🦊", "コス・グッズ", "関ジャニ∞など。", DoorWarm),
    Door("vtuber", "🎤", "Vtuber", "0期生・因幡はねる・広報部…", DoorPlay),
    Door("tcg", "🎴", "トレカ", "カゲプロ・メテオール。", DoorBlue),
    Door("asmr", "🎧", "ASMR", "しゅわわんぞのあ・音声・ゲーム実況", DoorVt),
)

// 幅0の文字を ? に置き換える
private fun fixGlyph(s: String): String = s.replace("﻿", "?").replace("​", "?").replace("‍", "?")

// 画像データベースの1件
data class AdImage(
    val id: String,
    val title: String,
    val artist: String,
    val kind: String,
    val rating: String,
    val tags: List<String>,
    val url: String,
    val thumb: String,
)

private fun Moe.toAdImage(): AdImage = AdImage(
    id = (_id.toLongOrNull() ?: 0L).toString(),
    title = fixGlyph(s(title)).ifEmpty { "（無題）" },
    artist = fixGlyph(s(user)).ifEmpty { "—" },
    kind = s(type),
    rating = s(rating).uppercase(),
    tags = tags.mapNotNull { runCatching { s(it?.name?.jsonPrimitive) }.getOrNull()?.let(::fixGlyph) }.filter { it.isNotEmpty() },
    url = "https://api.zukan.pokexgames.com/media/${rest(path)}/${rest(filename)}",
    thumb = "https://api.zukan.pokexgames.com/thumb/${rest(path)}/${rest(filename)}",
)

// 空のタグ・除外語・作品名を含むタグを除く
private fun asmrSafeTag(t: String): Boolean {
    val tl = t.lowercase()
    return t.isNotEmpty() &&
        !t.contains("人権なし") && "naruto" !in tl && "ナルト" !in t && "kuijiq" !in tl &&
        !WORKS.any { w -> t.contains(w.name) }
}

fun oshiSub(o: Oshi): String = when {
    o.key.startsWith("game:") -> "トレカ・ゲーム"
    o.key.startsWith("agency:") -> "バーチャル"
    o.key.startsWith("kind:") -> "コスプレ・ハンドメイド"
    o.key.startsWith("talent:") -> "Vtuber・バーチャル"
    else -> "スパフォマ表示"
}

@Composable
private fun FindOshi(openAgency: (String) -> Unit, openTalent: (String, String) -> Unit, openAsmr: (String, String) -> Unit) {
    val store = koinInject<AppStore>()
    val pref by store.state.collectAsStateWithLifecycle()

    // 検索語と絞り込みジャンルは画面を離れても残す
    var query by rememberSaveable { mutableStateOf("") }
    var genre by rememberSaveable { mutableStateOf<String?>(null) }

    // 全タレント一覧（空なら null）。検索は端末側で絞る
    val talents = rememberMoe("vtuber-talents") { c, h -> c.vtTalents(h).takeIf { it.isNotEmpty() } }
    // Vtuber事務所一覧
    val agencies = rememberMoe("vtuber-agencies") { c, h -> c.vtAgencies(h) }

    Spacer(Modifier.height(12.dp))
    SearchField(query, "事務所・タレント・声優・サークルで検索") { query = it }

    val q = query.replace(" ","").replace("　","").lowercase()
    if (q.isNotEmpty()) {
        val kinds = OSHI_CHOICES.filter { it.name.lowercase().contains(q) }
        val hits = (talents.value ?: emptyList()).filter {
            it.name.replace(" ","").lowercase().contains(q) || it.reading.orEmpty().replace(" ","").lowercase().contains(q)
        }
        SecHead("検索", "「$query」の結果")
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // 名前の一致した推し候補。事務所だけタップで事務所画面へ
            kinds.forEach { o ->
                val tap = if (o.key.startsWith("agency:")) ({ openAgency(o.key.removePrefix("agency:")) }) else null
                OshiRowCard(o.name, oshiSub(o), Color(pref.oshi.firstOrNull { it.key == o.key }?.color ?: o.color), onClick = tap) { OshiHeart(o) }
            }
            // 名前か読みの一致したタレント（最大60件）
            hits.take(60).forEach { t ->
                val o = talentOshi(t.agency, t.slug, t.name)
                OshiRowCard("${t.name}", "${t.agencyName}・${t.group}", Color(pref.oshi.firstOrNull { it.key == o.key }?.color ?: o.color),
                    onClick = { openTalent(t.agency, t.slug) }) { OshiHeart(o) }
            }
            if (talents.value == null && !talents.done) Loading()
            // ASMRの人物名でも引く
            val asmrHit = AsmrPeopleHits(query.trim(), pref, openAsmr)
            if (kinds.isEmpty() && hits.isEmpty() && !asmrHit && talents.done)
                EmptyCard("見つからなかったよ。名前の一部や読み（ローマ字）でも探せるよ。")
        }
        return
    }

    // ジャンル選択（同じものをもう一度押すと解除）
    SecHead("GENRE", "ジャンルで推す")
    DoorGrid(GENRES, 2, onClick = { id -> genre = if (genre == id) null else id })

    if (genre == "asmr") AsmrFind(pref, openAsmr)

    val items = when (genre) {
        "vtuber" -> VT_AGENCIES
        "tcg" -> OSHI_CHOICES.filter { it.key.startsWith("game:") }
        "cos" -> OSHI_CHOICES.filter { it.key.startsWith("kind:") }
        else -> emptyList()
    }
    if (items.isNotEmpty()) {
        Column(Modifier.padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items.forEach { o ->
                OshiRowCard(o.name, oshiSub(o), Color(pref.oshi.firstOrNull { it.key == o.key }?.color ?: o.color), null) { OshiHeart(o, on = true) }
            }
        }
    }

    // 事務所一覧
    SecHead("事務所", "事務所から", Denno)
    AgencyGrid(agencies.value, pref.oshi, openAgency)
    Note("タレントは上の検索か、事務所の画面から推せるよ。")
}
