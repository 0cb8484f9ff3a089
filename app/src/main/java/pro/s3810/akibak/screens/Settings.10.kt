package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ktor.client.HttpClient
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.ApiTarget
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.api.API_BASE
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.ui.GroupLabel
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.PillButton
import pro.s3810.akibak.ui.Seg
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.SettingRow
import pro.s3810.akibak.ui.SettingTextRow
import pro.s3810.akibak.ui.Warn
import pro.s3810.akibak.ui.ak

/**
 * 開発者メニュー。見本データ（撮影用）の切り替えと、
 * いまの接続先の確認・切り替えが入る。
 */
@Composable
fun DevMenu(onClosed: () -> Unit = {}) {
    val store: AppStore = koinInject()
    val client: AkibaClient = koinInject()
    val http: HttpClient = koinInject()
    val repository: EventsRepository = koinInject()
    val prefs by store.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    val current = Endpoint.of(prefs.endpoint)

    // 切り替え中は二重に走らせない
    val go: (Endpoint) -> Unit = { e ->
        if (!busy) {
            // busy is set before launching, so a second tap that lands before the coroutine starts
            // is still ignored; finally clears it even when the switch throws or is cancelled.
            busy = true
            scope.launch {
                try {
                    store.switchEndpoint(e, client, http, repository)
                } finally {
                    busy = false
                }
            }
        }
    }

    GroupLabel("撮影", 0.dp)
    SettingGroup {
        // Toggling demo is ignored mid-switch, so demo mode cannot change while endpoint
        // registration is moving.
        SettingRow(
            title = "見本データ",
            on = prefs.demo,
            onToggle = {
                if (!busy) store.updatePrefs { p -> p.copy(demo = !p.demo) }
            },
        )
    }
    if (prefs.demo) {
        Note("見本データのあいだは、サーバーに何も送りません（通知の登録・アカウントの同期・統計も止めます）。OFF にすると${Endpoint.of(prefs.endpoint).label}に戻ります。")
    }

    GroupLabel("接続先")
    val hasDevKeys = ApiTarget.keys != null
    // Dev0 shows as "dev0" rather than its label, and entries order gives the segment indices.
    val labels = Endpoint.entries.map { if (it == Endpoint.Dev0) "dev0" else it.label }
    Seg(labels, Endpoint.entries.indexOf(current)) { i ->
        val picked = Endpoint.entries[i]
        // A pick is dropped while a switch runs, in demo mode, when it matches the current
        // endpoint, or when it is Dev0 and this build has no keys.
        if (!busy && !prefs.demo && picked != current && (picked != Endpoint.Dev0 || hasDevKeys)) {
            go(picked)
        }
    }
    if (prefs.demo) {
        Text(
            "見本データのあいだは接続先を切り替えられません",
            modifier = Modifier.padding(top = 4.dp),
            color = Warn,
            fontSize = 12.sp,
        )
    }
    Text(
        "いまの接続先：${current.label}",
        modifier = Modifier.padding(top = 10.dp),
        color = ak.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
    )
    Text(API_BASE, color = ak.muted, fontSize = 12.sp)
    if (!hasDevKeys) {
        Text(
            "dev0 の鍵がこのビルドに入っていません",
            modifier = Modifier.padding(top = 4.dp),
            color = Warn,
            fontSize = 12.sp,
        )
    }
    Note("dev0 のあいだは、どの画面でも上に黄色の帯が出ます。切り替えると、前の接続先から通知の登録を消して、新しい接続先に登録し直すよ。推し・設定はそのまま。")

    SettingGroup {
        // A refresh is skipped in demo mode, because demo mode sends nothing to the server.
        SettingTextRow(
            title = "イベントを取り直す",
            onClick = {
                if (!prefs.demo) scope.launch { repository.refresh() }
            },
        )
    }

    PillButton(
        if (prefs.demo) "閉じる（見本データをやめて本番に戻す）" else "開発者メニューを閉じる（本番に戻す）",
        Modifier.fillMaxWidth().padding(top = 14.dp),
        color = Warn,
    ) {
        scope.launch {
            // onClosed runs only after leaveDevMenu returns, so if it throws, the menu stays open.
            store.leaveDevMenu(current, client, http, repository)
            onClosed()
        }
    }
}
