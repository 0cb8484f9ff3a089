/*
 * Android versions of shared platform hooks: a platform name and a Compose helper that asks for a
 * runtime permission and reports the result.
 */
package pro.s3810.akibak.platform

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable

/** 通知チャンネル ID。 */
private const val CHANNEL = "reminders"

val platformName: String = "android"

@Composable
fun rememberPermissionRequester(
    permission: Permission,
    onResult: (granted: Boolean) -> Unit,
): () -> Unit {
    // Created during composition so it survives recomposition; the returned lambda only launches
    // it and can be called from an event handler.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
        onResult,
    )
    return {
        when (permission) {
            Permission.Calendar ->
                launcher.launch(Manifest.permission.READ_CALENDAR)

            Permission.Notifications ->
                // Android 12 以前は通知権限がもともと自動許可扱い。
                if (Build.VERSION.SDK_INT >= 33) {
                    launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    // No system prompt is shown here, yet onResult still fires, so callers take
                    // the same path either way.
                    onResult(true)
                }
        }
    }
}
