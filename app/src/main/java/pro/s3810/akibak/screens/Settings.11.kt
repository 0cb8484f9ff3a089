package pro.s3810.akibak.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.dotStyle

import io.ktor.client.HttpClient

/** Demo-data switch of the dev menu; changes are ignored while [busy] is set. */
@Composable
private fun ColumnScope.devMenuDemoRow(store: AppStore, prefs: State<Prefs>, busy: MutableState<Boolean>) {
    // Reading prefs.value here makes the row follow demo changes from [store].
    val demo = prefs.value.demo
    SRow(
        "撮影用の見本データを表示",
        if (demo) "表示中。架空の事務所・タレント・イベントを出しています（日付は 2026/10/1 に固定）"
        else "API の代わりにアプリに入っている架空のデータを出します",
        AkIcons.info,
        on = demo,
        onChange = remember(store) { { v: Boolean -> if (!busy.value) store.setDemo(v) } },
    )
}

/**
 * Picks the endpoint at [index]. Nothing happens for the current endpoint, while [busy] is set,
 * in demo mode, or for dev0 unless [dev0Allowed].
 */
private fun selectEndpoint(
    current: Endpoint,
    dev0Allowed: Boolean,
    onSelect: (Endpoint) -> Unit,
    busy: MutableState<Boolean>,
    prefs: State<Prefs>,
    index: Int,
) {
    // The index is read before any guard, so it must lie in 0 until Endpoint.entries.size even
    // when the tap is then ignored; otherwise this throws.
    val picked = Endpoint.entries[index]
    // Dev0 passes only when [dev0Allowed]; every other endpoint skips that check.
    if (picked != current && !busy.value && !prefs.value.demo && (picked != Endpoint.Dev0 || dev0Allowed)) {
        onSelect(picked)
    }
}

/** Reload row plus the last login error, which can be cleared by tapping it. */
@Composable
private fun ColumnScope.devMenuDataRows(
    scope: CoroutineScope,
    repo: EventsRepository,
    store: AppStore,
    prefs: State<Prefs>,
) {
    SRow(
        "データを読み直す",
        onClick = remember(scope, repo) { { reloadEvents(scope, repo) } },
        icon = AkIcons.refresh,
    )
    RowLine()
    // Blank and whitespace-only values both count as no error, for the text, the dot and the tap
    // action.
    val lastLoginErr = prefs.value.lastLoginError
    SRow(
        "最後のログインのエラー",
        detail = lastLoginErr.ifBlank { "なし" },
        trailing = if (lastLoginErr.isNotBlank()) {
            { Box(Modifier.size(8.dp).background(Color(0xFFE53935), CircleShape)) }
        } else {
            { Box(Modifier.size(8.dp).background(Color(0xFF9E9E9E), CircleShape)) }
        },
        onClick = if (lastLoginErr.isNotBlank()) {
            // Writing "" makes the row read "なし" with the grey dot, and the tap action goes away.
            remember(store) { { store.editRemote { it.copy(lastLoginError = "") } } }
        } else {
            // With no error there is nothing to clear, so no tap action is given.
            null
        },
    )
}

private fun reloadEvents(scope: CoroutineScope, repo: EventsRepository) {
    // Returns at once; the reload runs in [scope] and stops if that scope is cancelled.
    scope.launch { repo.reload() }
}

/** Switches the app to [endpoint] in [scope], then calls [back]. */
private fun switchEndpoint(
    scope: CoroutineScope,
    store: AppStore,
    endpoint: Endpoint,
    api: AkibaClient,
    rawApi: HttpClient,
    repo: EventsRepository,
    back: () -> Unit,
) {
    // Order matters: the endpoint is stored first, then the client reconnects to it, so the reload
    // below fetches from the new endpoint; [back] runs only after that reload returns.
    scope.launch {
        store.setEndpoint(endpoint)
        api.reconnect(endpoint, rawApi)
        repo.reload()
        back()
    }
}

/** Striped notice band shown while connected to the dev0 test environment. */
@Composable
fun Dev0Band(modifier: Modifier = Modifier) {
    Box(
        modifier
            .fillMaxWidth()
            .background(
                // The doubled 0.5 stop gives hard-edged diagonal stripes, repeated every 34px.
                Brush.linearGradient(
                    0f to Color(0xFFFFD84D),
                    0.5f to Color(0xFFFFD84D),
                    0.5f to Color(0xFFFFC21A),
                    1f to Color(0xFFFFC21A),
                    start = Offset(0f, 0f),
                    end = Offset(34f, 34f),
                    tileMode = TileMode.Repeated,
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "dev0（テスト環境）に接続中",
            Modifier.padding(vertical = 4.dp),
            textAlign = TextAlign.Center,
            style = dotStyle(12.sp, Color(0xFF3B2A00)), // dark brown on the yellow stripes
        )
    }
}
