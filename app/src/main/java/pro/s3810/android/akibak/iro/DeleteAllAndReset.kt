/*
 * Deletes everything on the server; only if that succeeds does it mark the app deleted, clear the
 * stored push flag and restore default settings.
 */
package pro.s3810.android.akibak.iro

import androidx.compose.runtime.MutableState

/**
 * アプリ内の全リセット: サーバ側を全削除し、成功したら削除済みにして
 * 通知・設定を既定値に戻す。
 */
suspend fun deleteAllAndReset(
    api: IroApi, site: IroSite,
    deleted: MutableState<Boolean>, settings: MutableState<Settings>,
) {
    if (!api.deleteAll()) return
    deleted.value = true
    site.setPush(false)                        // 保存済み通知フラグも落とす
    settings.value = Settings("hide", "none", "week", false) // 全設定を既定値に
}
