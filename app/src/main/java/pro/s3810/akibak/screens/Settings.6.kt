package pro.s3810.akibak.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import org.koin.compose.koinInject
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.PREF_GROUPS
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.moe

// --- 時間: 2時間ずつ 12マス ---
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TimePage(store: AppStore, state: State<Prefs>, go: (String) -> Unit) {
    // Reading through the delegate makes the page recompose whenever Prefs changes.
    val p by state
    Note("両方「オン」のときだけ、そのイベントが通知されるよ。時間外トグルをオンにすると朝・夜も届くよ。", modifier = Modifier.padding(top = 0.dp))
    SettingGroup(
        content = {
            SRow("全部", "すべてを対象に", on = p.timeAll, toggle = { store.updatePrefs { it.copy(timeAll = !p.timeAll) } })
            SRow(
                "まだある",
                "次回より先に全話がそろっている時",
                on = p.timeMore,
                toggle = { store.updatePrefs { it.copy(timeMore = !p.timeMore) } }
            )
            Field(
                label = "次回があるものだけ",
                hint = "ぜんぶ／毎週／選択した曜日のまとめだけは除外されます",
                modifier = Modifier.padding(top = 8.dp)
            ) {
                // This builds the new mask from pr, the Prefs passed into updatePrefs, not from p.
                DayPicker(
                    selected = p.nextDayMask,
                    onToggle = { store.updatePrefs { pr -> pr.copy(nextDayMask = pr.nextDayMask.toggle(it)) } }
                )
            }
            SRow(
                "気がかり",
                "✨の切り替わりだけを対象に",
                on = p.timeDirty,
                toggle = { store.updatePrefs { it.copy(timeDirty = !p.timeDirty) } },
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    )

    Note("2時間ごとの12マスで分けるよ。0〜2はいちばん早い時間（まよなかあけがた）、22〜24は夜中だよ。", modifier = Modifier.padding(top = 0.dp))
    SettingGroup(
        content = {
            SRow(
                "夜遅くと早朝もまとめる",
                "オン＝0〜8時もまとめる ／ オフ＝ぜんぶ即時",
                on = p.rush.bands == 2,
                toggle = {
                    store.updatePrefs {
                        // Any bands value other than 2 shows as off, and a tap from that state
                        // sets it to 2. A tap from 2 sets it back to 1.
                        it.copy(rush = it.rush.copy(bands = if (p.rush.bands == 2) 1 else 2))
                    }
                }
            )
            Field(
                label = "届ける時間帯",
                hint = "オンにしたマスの時間に通知を送るよ。まとめはまず朝の最初のマスで1度だけ届くよ"
            ) {
                // Bit i of mask covers hours 2i to 2i+2, so only the low 12 bits are read. For
                // example, 0b1 turns on just 0–2, and 1 shl 11 turns on just 22–24.
                val mask = p.rush.mask
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    (0..11).forEach { i ->
                        val h = i * 2
                        // ビット i が h〜h+2時のマス
                        val on = (mask shr i and 1) == 1
                        // Tapping a cell flips bit i with xor and leaves the other eleven bits as
                        // they are. Only the first four cells, hours 0 to 8, get the extra 12dp
                        // top padding.
                        Column(
                            modifier = Modifier
                                .padding(top = if (i < 4) 12.dp else 0.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (on) moe else ak.surface)
                                .border(1.6.dp, if (on) moe else ak.line, RoundedCornerShape(12.dp))
                                .clickable(
                                    role = Role.Checkbox,
                                    onClickLabel = "${h}時から${h + 2}時",
                                    onClick = { store.updatePrefs { it.copy(rush = it.rush.copy(mask = mask xor (1 shl i))) } }
                                )
                                .padding(vertical = 8.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("$h", color = if (on) Color.White else ak.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Text("〜${h + 2}時", color = if (on) Color.White else ak.muted, fontSize = 10.sp)
                        }
                    }
                }
            }
        }
    )

    SettingGroup {
        // Tapping this row goes to the "notify" route, and the row shows the rush label.
        SRow("時間外でもすぐ送る", p.rush.label) { go("notify") }
    }
}

// --- 地域 ---
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RegionPage() {
    // This page gets the store from Koin and collects its state itself, only while the lifecycle
    // is active.
    val store: AppStore = koinInject()
    val prefs by store.state.collectAsStateWithLifecycle()
    Note("選んだ都道府県のイベントを「近く」として先に出すよ。位置情報は使わないよ。", Modifier.padding(top = 0.dp))
    SettingGroup {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            // Each group prints its label, then one chip for every id in its range.
            PREF_GROUPS.forEach { (label, range) ->
                Text(
                    label,
                    color = ak.muted,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 8.dp, bottom = 6.dp)
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (i in range) {
                        // A chip shows as selected only when its id is in cuIds.
                        val on = i in prefs.cuIds
                        // Ids with no entry in CUS still get a chip, labelled "id:" plus the
                        // number.
                        val name = CUS[i] ?: "id:$i"
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = if (on) moe else ak.surface,
                            border = BorderStroke(1.6.dp, if (on) moe else ak.line),
                            onClick = {
                                store.updatePrefs {
                                    // Membership is toggled on a new copy, so the set held by the
                                    // previous Prefs stays unchanged.
                                    val a = it.cuIds.toMutableSet()
                                    if (i in a) a.remove(i) else a.add(i)
                                    it.copy(cuIds = a)
                                }
                            }
                        ) {
                            Text(
                                name,
                                color = if (on) Color.White else ak.text,
                                fontSize = 11.5.sp,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                            )
                        }
                    }
                }
            }
        }
    }
    SettingGroup(Modifier.padding(top = 12.dp)) {
        // The row shows how many ids are selected, and tapping it empties the set.
        SRow("選択を解除", "${prefs.cuIds.size}件") { store.updatePrefs { it.copy(cuIds = emptySet()) } }
    }
}
