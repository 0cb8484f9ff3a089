/*
 * Builds the ASMR views for voice actors (CV) and circles: a person screen, a work row, a section
 * of new works from followed people, popular lists, and search hits. Every network read goes
 * through rememberMoe with a key built from its inputs, so caching and reloading follow that key.
 * A person's color is the saved oshi color when followed, otherwise the role default. Tapping a
 * person calls openAsmr(role, name), tapping a work opens its page, and hearts are handled by
 * OshiHeart.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.api.AsmrPerson
import pro.s3810.akibak.api.AsmrWork
import pro.s3810.akibak.api.OshiCandidate
import pro.s3810.akibak.api.Ready
import pro.s3810.akibak.api.asmrNew
import pro.s3810.akibak.api.asmrPersonUrl
import pro.s3810.akibak.api.asmrPersonWorks
import pro.s3810.akibak.api.asmrTopPeople
import pro.s3810.akibak.api.peopleSearch
import pro.s3810.akibak.data.ASMR_CIRCLE
import pro.s3810.akibak.data.ASMR_CV
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.asmrDefaultColor
import pro.s3810.akibak.data.asmrKey
import pro.s3810.akibak.data.asmrOf
import pro.s3810.akibak.data.asmrOshi
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.CardBox
import pro.s3810.akibak.ui.EmptyCard
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.OutMark
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SecHead
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.displayStyle
import pro.s3810.akibak.ui.moe

/** 役の表示名（CV かサークル）。 */
private fun roleLabel(role: String) = if (role == ASMR_CV) "ASMR の CV（声優）" else "ASMR のサークル"

/** 推し中ならその色、でなければ役の既定色。 */
private fun personColor(prefs: Prefs, role: String, name: String) =
    Color(prefs.oshi.firstOrNull { it.key == asmrKey(role, name) }?.color ?: asmrDefaultColor(role))

/** ASMR の CV・サークルの画面：推しの状態、新しい順の作品、萌え.com のページ。 */
@Composable
fun AsmrPersonScreen(role: String, name: String, onBack: () -> Unit, openAsmr: (String, String) -> Unit) {
    val store = koinInject<AppStore>()
    val prefs by store.state.collectAsStateWithLifecycle()
    val showOshi = LocalOshiSheet.current
    val uriHandler = LocalUriHandler.current
    // asmrOshi builds the candidate oshi; mine is the saved entry with the same key, or null when
    // not followed.
    val oshi = asmrOshi(role, name)
    val mine = prefs.oshi.firstOrNull { it.key == oshi.key }
    // The key contains role and name, so each person gets a separate cache entry and a new load
    // when either changes.
    val works = rememberMoe("asmr-person-$role-$name") { c, h -> c.asmrPersonWorks(h, role, name) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        AppBar(oshi.name, roleLabel(role), onBack)
        // The subtitle shows the tier when followed; tapping opens the sheet with the saved oshi
        // if there is one, otherwise with the fresh candidate.
        OshiRowCard(
            oshi.name,
            mine?.let { "${it.tier.label}で推し中" } ?: "推すと新作を知らせるよ",
            personColor(prefs, role, name),
            { showOshi(mine ?: oshi) },
        ) { OshiHeart(oshi) }

        SecHead("WORKS", "作品（新しい順）")
        // list is null both while nothing is loaded and when the result is not Ready.Ok.
        val list = (works.value as? Ready.Ok)?.value
        // Three cases: no value and not done shows the spinner; done with no value means the load
        // failed; a value that is not Ok, or an empty list, shows the no-works card.
        if (works.value == null && !works.done) Loading()
        else if (works.value == null) EmptyCard("作品を読み込めませんでした。")
        else if (list.isNullOrEmpty()) EmptyCard("まだ作品が見つからないよ。")
        else Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            list.forEach { AsmrWorkRow(it, prefs, openAsmr) }
        }

        SecHead("LINK", "リンク")
        SettingGroup {
            SRow(
                "萌え.com のページ",
                icon = AkIcons.Asmr,
                trailing = { OutMark() },
                onClick = { uriHandler.openUri(asmrPersonUrl(role, name)) },
            )
        }
        Note("作品名・サークル・声優・発売日だけを出しています。作品を押すと萌え.com の作品のページ、CV・サークルを押すとその人の画面を開きます。")
        // The spacer adds the navigation bar height so the last note clears the system bar.
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
}

/** ASMR の作品 1 件。作品を押すと作品のページ、CV・サークルを押すとその人の画面。 */
@Composable
fun AsmrWorkRow(work: AsmrWork, prefs: Prefs, openAsmr: (String, String) -> Unit, rank: Int? = null) {
    val uriHandler = LocalUriHandler.current
    // 人の一覧が無い作品はサークルと声優の名前から
    val people = work.people.ifEmpty {
        // Fallback order is the circle (when present) then each CV, e.g. circle A with cvs B and C
        // gives A, B, C.
        listOfNotNull(work.circle?.let { OshiCandidate(ASMR_CIRCLE, it) }) + work.cvs.map { OshiCandidate(ASMR_CV, it) }
    }
    CardBox(onClick = { uriHandler.openUri(work.moeUrl) }) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // Only ranked lists pass rank; a fixed 30dp width keeps titles aligned across rows.
            if (rank != null) Text("$rank", Modifier.width(30.dp), style = displayStyle(18.sp, moe))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(work.title, color = ak.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                work.released?.let { Text("発売 $it", color = ak.muted, fontSize = 11.5.sp) }
                // Chips report an index, and people[i] maps it back to role and name, so the chip
                // list must be built in the same order as people.
                CastChips(people.map { it.name to personColor(prefs, it.role, it.name) }) { i ->
                    openAsmr(people[i].role, people[i].name)
                }
            }
        }
    }
}

/** 推しの CV・サークルの新作。ASMR の推しがいない・新作が無い時は何も出さない。 */
@Composable
fun AsmrNewSection(prefs: Prefs, openAsmr: (String, String) -> Unit, max: Int, onAll: (() -> Unit)? = null) {
    // Keys for which asmrOf gives null are dropped, leaving only followed ASMR people as role and
    // name pairs.
    val people = prefs.oshi.mapNotNull { asmrOf(it.key) }
    // With no ASMR oshi, nothing is loaded and nothing is drawn.
    if (people.isEmpty()) return
    val cvs = people.filter { it.first == ASMR_CV }.map { it.second }
    val circles = people.filter { it.first == ASMR_CIRCLE }.map { it.second }
    // The key embeds both name lists, so following or dropping a person produces a new key and a
    // fresh load.
    val load = rememberMoe("asmr-new-$cvs-$circles") { c, h -> c.asmrNew(h, cvs, circles) }
    val works = (load.value as? Ready.Ok)?.value.orEmpty()
    // Loading, failure and an empty result all hide the whole section, heading included.
    if (works.isEmpty()) return
    SecHead("ASMR", "推しの新作 ASMR", onAll = onAll)
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // max caps the rows; onAll, when given, lets the heading open the full list.
        works.take(max).forEach { AsmrWorkRow(it, prefs, openAsmr) }
    }
}

/** 推しをさがす › ASMR：役ごとの人気の CV・サークル。 */
@Composable
fun AsmrFind(prefs: Prefs, openAsmr: (String, String) -> Unit) {
    // CV comes first, then circle, each with its own cache key and loading state.
    listOf(ASMR_CV, ASMR_CIRCLE).forEach { role ->
        val load = rememberMoe("asmr-top-$role") { c, h -> c.asmrTopPeople(h, role) }
        SecHead(if (role == ASMR_CV) "CV" else "CIRCLE", "人気の${roleLabel(role)}")
        val people = load.value
        // Here a failure and an empty list show the same message; only a pending first load shows
        // the spinner.
        if (people == null && !load.done) Loading()
        else if (people.isNullOrEmpty()) EmptyCard("いまは読み込めなかったよ。あとでもう一度開いてね。")
        else AsmrPeople(people, prefs, openAsmr)
    }
}

/** 推しの検索で、名前の合う CV・サークル。1 人でも出したら true。 */
@Composable
fun AsmrPeopleHits(query: String, prefs: Prefs, openAsmr: (String, String) -> Unit): Boolean {
    val cv = rememberMoe("asmr-people-cv-$query") { c, h -> c.peopleSearch(h, ASMR_CV, query) }
    val circle = rememberMoe("asmr-people-circle-$query") { c, h -> c.peopleSearch(h, ASMR_CIRCLE, query) }
    // Failed or non-Ok searches add nothing; CV hits come before circle hits.
    val hits = listOf(cv, circle).flatMap { (it.value as? Ready.Ok)?.value.orEmpty() }
    if (hits.isNotEmpty()) AsmrPeople(hits, prefs, openAsmr)
    // The return value matches whether AsmrPeople was drawn, so an empty search returns false.
    return hits.isNotEmpty()
}

/** CV・サークルの行。押すとその人の画面、ハートで推す。 */
@Composable
private fun AsmrPeople(people: List<AsmrPerson>, prefs: Prefs, openAsmr: (String, String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        people.forEach { p ->
            OshiRowCard(
                p.name,
                roleLabel(p.role) + (p.works?.let { "・作品 ${it}件" } ?: ""),
                personColor(prefs, p.role, p.name),
                { openAsmr(p.role, p.name) },
            ) { OshiHeart(asmrOshi(p.role, p.name)) }
        }
    }
}
