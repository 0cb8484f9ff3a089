package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.ktor.client.HttpClient

import org.koin.compose.koinInject

import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Event
import pro.s3810.akibak.api.VtAgency
import pro.s3810.akibak.api.VtTalent
import pro.s3810.akibak.api.VtTalentItem
import pro.s3810.akibak.api.vtTalents
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.ui.Ak

// Upcoming events in which this talent of this agency appears.
@Composable
private fun talentEvents(
    openEvent: (String) -> Unit,
    agency: VtAgency,
    talent: VtTalent,
    prefs: State<Prefs>,
    events: List<Event>,
) {
    // Keeps only events not yet over whose cast lists this talent under this agency; both slugs
    // must match. sortedBy is stable, so deadlines move after all other kinds and each group keeps
    // its incoming order.
    val list =
        events
            .filter { e -> !e.over && e.cast.any { it.agency == agency.slug && it.slug == talent.slug } }
            .sortedBy { if (it.kind == "deadline") 1 else 0 }
    EventsAndDeadlines(list, prefs.value, "出演するイベント", openEvent)
}

/**
 * Fraction 0.6 puts the result 60% of the way from white toward c: 0f would give pure white and 1f
 * would give c unchanged.
 */
private fun lerpWhite(c: Color): Color = lerp(Color.White, c, 0.6f)

// ─── タレント選択モーダル ────────────────

@Composable
fun TalentPickerDialog(onDismiss: () -> Unit, preset: List<VtTalentItem>? = null) {
    val client: AkibaClient = koinInject()
    val http: HttpClient = koinInject()
    // The preset only seeds the state. remember has no key, so a different preset passed later is
    // ignored.
    var all by remember { mutableStateOf<List<VtTalentItem>?>(preset) }
    var query by remember { mutableStateOf("") }

    // Fetch the talent list only when no preset was handed in.
    LaunchedEffect(Unit) { if (all == null) all = vtTalents(client, http) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("閉じる") } },
        title = { Text("タレントを選ぶ") },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(min = 160.dp, max = 440.dp)) {
                androidx.compose.material3.OutlinedTextField(
                    value = query, onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    placeholder = { Text("ライバー／グループをさがす", fontSize = 12.sp) },
                    singleLine = true,
                )
                when {
                    // Null means the list is still loading. An empty list goes to the else branch
                    // and shows the not-found message.
                    all == null -> {
                        Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                    else -> {
                        // A blank query shows every item. The match is a case-sensitive substring
                        // test on the name.
                        val q = query.trim()
                        val items = all!!.filter { q.isEmpty() || it.name.contains(q) }
                        if (items.isEmpty()) {
                            Text("登録された企業・タレントが見つかりません。", fontSize = 12.sp,
                                color = Ak.textSecondary)
                        } else {
                            // The outer Column caps the height at 440 dp, so long lists scroll
                            // inside the dialog.
                            Column(Modifier.padding(end = 10.dp).verticalScroll(rememberScrollState())) {
                                items.forEach {
                                    Text(it.name, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
                                }
                            }
                        }
                    }
                }
            }
        },
        containerColor = Ak.surface,
    )
}
