/*
 * Mirrors the push on/off setting to the server by registering the current token or unregistering.
 */
package pro.s3810.android.akibak.iro

import androidx.compose.runtime.State

/** アプリ設定の通知 ON/OFF をトークン登録・削除に同期する */
suspend fun syncPush(enabled: Boolean, api: IroApi, tokenState: State<String?>) {
    // If push is enabled but no token is held yet, nothing is sent.
    if (enabled) tokenState.value?.let { api.registerPush(it) } else api.unregisterPush()
}
