/*
 * Sends the level change to the API, sets err when it returns false, then clears busy.
 */
package pro.s3810.android.akibak.iro

import androidx.compose.runtime.MutableState

/** 推しのレベル変更（失敗したらエラー表示、終わったら busy を解除） */
suspend fun setOshiLevel(
    api: IroApi, target: Target, k: String,
    err: MutableState<Boolean>, busy: MutableState<Boolean>,
) {
    err.value = !api.setLevel(target, k); busy.value = false
}
