/*
 * Plugs an age-gated extra section into the app through ExtraSite: it supplies the entry card's
 * title, subtitle, icon and gradient, draws its screens with IroRoot, and runs an overlay. Age
 * consent and push opt-in live in a private SharedPreferences file and are mirrored in StateFlows,
 * so composables react when setAgeOk or setPush change them. One IroApi, built from the first
 * injected HttpClient, serves both Screen and Overlay. The overlay registers the push token once
 * both flags are on, and checks once for a newer APK.
 */
package pro.s3810.android.akibak.iro

import android.app.Application
import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.compose.koinInject
import pro.s3810.akibak.APP_BUILD
import pro.s3810.akibak.ExtraSite
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.platform.PushBridge
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.Grad

class IroSite(app: Application) : ExtraSite {
    private val prefs = app.getSharedPreferences("iro", Context.MODE_PRIVATE)
    /**
     * Only setAgeOk changes this, and only to true.
     */
    val ageOk = MutableStateFlow(prefs.getBoolean("age_ok", false))
    val pushOn = MutableStateFlow(prefs.getBoolean("push", false))
    override val doorTitle = "色萌え"
    override val doorSub = "18歳以上・ボイス・ゲーム・同人・AV など"
    override val doorIcon: ImageVector = AkIcons.heart
    override val doorGrad = Grad.Night

    /**
     * Once set, later calls reuse it and ignore the HttpClient they pass.
     */
    private var api: IroApi? = null
    private fun api(http: HttpClient): IroApi =
        api ?: IroApi(http, prefs).also { api = it }

    /**
     * apply() writes to disk in the background; the flow update makes collectors recompose at
     * once.
     */
    fun setAgeOk() { prefs.edit().putBoolean("age_ok", true).apply(); ageOk.value = true }
    fun setPush(on: Boolean) { prefs.edit().putBoolean("push", on).apply(); pushOn.value = on }

    @Composable
    override fun Screen(path: String, onBack: () -> Unit) {
        val http = koinInject<HttpClient>()
        IroRoot(this, api(http), path, onBack)
    }

    @Composable
    override fun Overlay() {
        val http = koinInject<HttpClient>()
        val api = api(http)
        val store = koinInject<AppStore>()
        val state by store.state.collectAsStateWithLifecycle()
        val token by PushBridge.token.collectAsStateWithLifecycle()
        val on by pushOn.collectAsStateWithLifecycle()
        val age by ageOk.collectAsStateWithLifecycle()
        // Keying on state.endpoint as well reruns registration when that value changes.
        LaunchedEffect(token, on, age, state.endpoint) {
            // A null token skips registration; the effect reruns when PushBridge emits one.
            val t = token ?: return@LaunchedEffect
            if (on && age) api.registerPush(t)
        }
        // 新しい版の確認はアプリの起動中に一度だけ
        var apk by remember { mutableStateOf<Apk?>(null) }
        // Held only while Overlay stays composed, so leaving and re-entering brings the dialog
        // back.
        var dismissed by remember { mutableStateOf(false) }
        // The Unit key reruns this each time Overlay enters composition; the checked field stops a
        // second fetch.
        LaunchedEffect(Unit) {
            if (checked) return@LaunchedEffect
            checked = true
            val a = api.apk()
            // A missing result or a versionCode of APP_BUILD or less shows no dialog.
            apk = if (a == null || a.versionCode <= APP_BUILD) null else a
        }
        val a = apk ?: return
        // With APP_BUILD 40 and minVersionCode 42 the update is forced: outside taps do nothing
        // and there is no later button.
        val forced = APP_BUILD < a.minVersionCode
        if (dismissed && !forced) return
        val uri = LocalUriHandler.current
        // A failing openUri is swallowed by runCatching, and the dialog stays open.
        AlertDialog(
            onDismissRequest = { if (!forced) dismissed = true },
            title = { Text(if (forced) "アプリの更新をお願いします" else "新しい版があります") },
            text = {
                val notes = if (a.notes.isNotEmpty()) "\n\n" + a.notes.joinToString("\n") { "・$it" } else ""
                Text("バージョン ${a.versionName} が出ています。$notes\n\ndist.example の配布のページを開きます。同じ手順で上から入れ直せば、推し・設定はそのまま残ります。")
            },
            confirmButton = {
                TextButton(onClick = { runCatching { uri.openUri(a.url) } }) { Text("配布のページを開く") }
            },
            dismissButton = if (forced) null else {
                { TextButton(onClick = { dismissed = true }) { Text("あとで") } }
            },
        )
    }

    /**
     * A field rather than remembered state, so it outlives Overlay leaving composition.
     */
    private var checked = false
}
