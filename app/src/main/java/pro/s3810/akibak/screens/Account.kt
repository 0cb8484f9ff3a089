/*
 * Shows the account settings section. It reads prefs, the per-source sessions and the expired flag
 * from injected stores, then picks the session for prefs.source. With no session it shows notes
 * and three login buttons; with one it lists login methods to link or unlink, then sync, logout
 * and delete. Every button runs its suspend work through act, which allows one action at a time
 * via busy and writes the outcome text into the shared message shown at the bottom. Unlinking and
 * deleting first pass through confirmation dialogs driven by the unlinking and deleting states.
 */
package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.time.Instant
import kotlinx.coroutines.launch
import kotlinx.datetime.toLocalDateTime
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AccountStore
import pro.s3810.akibak.data.AccountSync
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.JST
import pro.s3810.akibak.data.LinkOutcome
import pro.s3810.akibak.data.LoginOutcome
import pro.s3810.akibak.data.providerLabel
import pro.s3810.akibak.data.source
import pro.s3810.akibak.platform.AppleSignInButton
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.GroupLabel
import pro.s3810.akibak.ui.Note
import pro.s3810.akibak.ui.RowLine
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SettingGroup
import pro.s3810.akibak.ui.ak

/** ログインできる方法（表示順）。 */
private val PROVIDERS = listOf("google", "apple", "line")

/**
 * 設定 › アカウント。ログインは任意で、ログイン中はログイン方法のつなぎ外し・同期・ログアウト・削除。
 * 各ボタンの結果は [message] に入れてボタンの下に出す。
 */
@Composable
fun AccountSection() {
    val store = koinInject<AppStore>()
    val accounts = koinInject<AccountStore>()
    val sync = koinInject<AccountSync>()
    // Each collected flow recomposes the section when it changes, so logging in or out swaps the
    // two layouts without extra wiring.
    val prefs by store.state.collectAsStateWithLifecycle()
    val sessions by accounts.sessions.collectAsStateWithLifecycle()
    val expired by sync.expired.collectAsStateWithLifecycle()
    // セッションは接続先ごと（デモ中は無い）
    val session = sessions[prefs.source]
    // act launches into this scope, so a running action is cancelled if the section leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegate so the lambdas inside act can assign
    // message.value; null hides the result line.
    val message = remember { mutableStateOf<String?>(null) }
    // Written only by act; while true the action buttons are disabled and act ignores further
    // calls.
    var busy by remember { mutableStateOf(false) }
    // Provider key waiting for unlink confirmation; non-null shows the unlink dialog.
    var unlinking by remember { mutableStateOf<String?>(null) }
    // True while the delete confirmation dialog is showing.
    var deleting by remember { mutableStateOf(false) }
    // 処理中はほかのボタンを受け付けない
    val act: (suspend () -> Unit) -> Unit = { action ->
        if (!busy) {
            // busy is checked and set synchronously before launching, so two taps landing before
            // the next recomposition still start only one action.
            busy = true
            scope.launch {
                // finally clears busy even when the action throws or is cancelled, so the buttons
                // never stay disabled.
                try { action() } finally { busy = false }
            }
        }
    }
    // 期限切れの知らせは、このページで見たら消す
    DisposableEffect(sync) { onDispose { sync.clearExpired() } }

    // The expired note only appears in the logged-out layout, and the DisposableEffect clears the
    // flag once the section leaves.
    if (session == null) {
        if (expired) Note("ログインが切れたよ。もう一度ログインしてね")
        Note("ログインは任意だよ。ログインすると、ほかの端末と推しと設定をそろえられるよ。ログインしなくても、この端末の推しと設定はそのまま使えるよ。")
        Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            /** ログイン（Google） */
            GoogleSignInButton(!busy, { act { message.value = loginMessage(sync.loginGoogle()) } })
            /** ログイン（Apple） */
            AppleSignInButton(!busy, { act { message.value = loginMessage(sync.loginApple()) } })
            /** ログイン（LINE） */
            LineSignInButton(!busy, { act { message.value = loginMessage(sync.loginLine()) } })
        }
    } else {
        GroupLabel("ログインの方法", top = 0.dp)
        // Rows are PROVIDERS in fixed order followed by any other providers already on the
        // account; distinct drops repeats, so an account with apple and x lists google, apple,
        // line, x.
        SettingGroup {
            (PROVIDERS + session.account.providers).distinct().forEachIndexed { i, prov ->
                if (i > 0) RowLine()
                // linked drives both the status text and the button: a linked provider opens the
                // unlink dialog, an unlinked one links straight away through act.
                val linked = prov in session.account.providers
                SRow(
                    providerLabel(prov),
                    if (linked) "つないであるよ" else "つないでいないよ",
                    AkIcons.User,
                    trailing = {
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                if (linked) unlinking = prov
                                /** ログイン手段を連携する */
                                else act {
                                    // The link result replaces whatever message an earlier action
                                    // left.
                                    message.value =
                                        when (val res = sync.link(prov)) {
                                            // Cancelling sets the message to null, so an earlier message is cleared rather
                                            // than kept.
                                            LinkOutcome.Cancelled -> null
                                            is LinkOutcome.Ok -> res.message
                                            is LinkOutcome.Failed -> res.message
                                        }
                                }
                            },
                        ) { Text(if (linked) "外す" else "つなぐ") }
                    },
                )
            }
        }

        GroupLabel("推しと設定の同期")
        // A syncedAt of zero or less is treated as never synced; positive values are epoch
        // milliseconds for syncedText.
        Note(
            if (session.syncedAt > 0) "最後にそろえた日時：${syncedText(session.syncedAt)}"
            else "まだそろえていないよ"
        )
        Column(Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            /** 同期する */
            OutlinedButton(
                onClick = {
                    act {
                        // Any non-null result counts as success. Only null shows the retry message.
                        val ok = sync.sync()
                        message.value =
                            if (ok != null) {
                                "そろえたよ"
                            } else {
                                "そろえられなかったよ。あとでもう一度ためしてね"
                            }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Text("今すぐそろえる")
            }
            /** ログアウト */
            OutlinedButton(
                onClick = {
                    act {
                        sync.logout()
                        // Set after logout returns. If logout throws, the message stays unchanged.
                        message.value = "ログアウトしたよ。この端末の推しと設定はそのまま残るよ"
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Text("ログアウト")
            }
            // Only opens the confirmation dialog; the delete call runs from its confirm button.
            TextButton(onClick = { deleting = true }, enabled = !busy) {
                Text("アカウントを削除", color = MaterialTheme.colorScheme.error)
            }
        }
    }
    // One result line shared by every action; it stays until the next action replaces it or sets
    // it to null.
    message.value?.let { Text(it, Modifier.padding(top = 12.dp), color = ak.ink, fontSize = 13.sp) }

    // Confirming clears unlinking first, then hands unlink to act; if another action is still busy
    // at that moment, act drops the unlink.
    unlinking?.let { prov ->
        AlertDialog(
            onDismissRequest = { unlinking = null },
            title = { Text("${providerLabel(prov)}を外す？") },
            text = { Text("外すと、${providerLabel(prov)}ではこのアカウントにログインできなくなるよ。") },
            confirmButton = {
                TextButton(onClick = {
                    unlinking = null
                    /** 連携を外す */
                    act {
                        message.value =
                            when (val res = sync.unlink(prov)) {
                                // Cancelling sets the message to null, so an earlier message is cleared rather
                                // than kept.
                                LinkOutcome.Cancelled -> null
                                is LinkOutcome.Ok -> res.message
                                is LinkOutcome.Failed -> res.message
                            }
                    }
                }) {
                    Text("外す", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { unlinking = null }) {
                    Text("やめる")
                }
            },
        )
    }
    // Confirm mirrors the unlink dialog: the dialog closes first, then delete runs through act and
    // is dropped if busy.
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            title = {
                Text("アカウントを削除する？")
            },
            /**
             * Dialog body: deletion cannot be undone and blocks login on other devices, while this device
             * keeps its local oshi and settings.
             */
            text = {
                Text("アカウントと、アカウントに保存した推し・設定を削除するよ。もとに戻せないよ。パソコンなどほかの端末でもログインできなくなるよ。この端末の推しと設定はそのまま残るよ。")
            },
            confirmButton = {
                TextButton(onClick = {
                    deleting = false
                    /** このアカウントを削除 */
                    act {
                        // A false result shows the retry message. An exception leaves the message unchanged.
                        val deleted = sync.delete()
                        message.value =
                            if (deleted) {
                                "アカウントを削除したよ"
                            } else {
                                "削除できなかったよ。通信を確かめて、もう一度ためしてね"
                            }
                    }
                }) {
                    Text("削除する", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = false }) {
                    Text("やめる")
                }
            },
        )
    }
}

/** ログインの結果の文面。やめた時は出さない。 */
private fun loginMessage(r: LoginOutcome): String? = when (r) {
    is LoginOutcome.Ok ->
        if (!r.synced) "ログインしたよ。推しと設定はあとでそろえるよ"
        else if (r.imported > 0) "ログインしたよ。この端末の推し${r.imported}件もアカウントに入れて、そろえたよ"
        else "ログインしたよ。推しと設定をそろえたよ"
    // Cancelled yields null, which clears an earlier message; for Ok, synced false is checked
    // before imported, so an unsynced login never reports an import count.
    LoginOutcome.Cancelled -> null
    is LoginOutcome.Failed -> r.message
}

/** 同期した時刻を JST の yyyy/MM/dd HH:mm で。 */
private fun syncedText(ms: Long): String {
    // Converts epoch milliseconds to JST wall-clock time, so the text does not depend on the
    // device time zone.
    val dt = Instant.fromEpochMilliseconds(ms).toLocalDateTime(JST)
    // Pads to two digits, e.g. 5 becomes "05".
    fun d2(i: Int) = i.toString().padStart(2, '0')
    // Month.ordinal is zero-based, hence the +1: March has ordinal 2 and prints as "03".
    return "${dt.year}/${d2(dt.month.ordinal + 1)}/${d2(dt.day)} ${d2(dt.hour)}:${d2(dt.minute)}"
}
