package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AccountStore
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.getSource
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.GroupLabel
import pro.s3810.akibak.ui.SRow
import pro.s3810.akibak.ui.SettingGroup

private val LIBRARIES: List<Pair<String, String>> = listOf(
    "Kotlin・kotlinx.coroutines・kotlinx.serialization・kotlinx-datetime（JetBrains）" to "Apache License 2.0",
    "Compose Multiplatform・Jetpack Compose・AndroidX（JetBrains・Google）" to "Apache License 2.0",
    "Ktor（JetBrains）" to "Apache License 2.0",
    "Koin（Kotzilla）" to "Apache License 2.0",
    "Coil（Coil Contributors）" to "Apache License 2.0",
    "Firebase Cloud Messaging（Google）" to "Apache License 2.0",
    "Credential Manager・Google ID（Google）" to "Apache License 2.0",
)

// 2時間ごと12枠のビットマスクを、連続した枠をまとめた「0〜6時・18〜24時」の形にする
fun slotsLabel(mask: Int): String {
    if (mask == 0) return "なし"
    // 4095 is all twelve 2-hour slots set, so it gets a single label instead of "0〜24時". Bits
    // above slot 11 keep a mask from matching here.
    if (mask == 4095) return "いつでも"
    val ranges = mutableListOf<Pair<Int, Int>>()
    var i = 0
    while (i < 12) {
        // A set bit starts a run; the inner loop finds where it ends. For example, 3591 (bits 0–2
        // and 9–11) gives "0〜6時・18〜24時".
        if ((mask shr i) and 1 == 1) {
            var end = i
            // The loop stops at 12, so bits above slot 11 are never read and a run touching the
            // last slot ends at 24時.
            while (end < 12 && (mask shr end) and 1 == 1) end++
            ranges.add(i * 2 to end * 2)
            // Jumping to the run's end means each run is added only once, and the cleared bit at
            // `end` is skipped next pass.
            i = end
        } else {
            i++
        }
    }
    return ranges.joinToString("・") { (from, to) -> "$from〜${to}時" }
}

@Composable
fun SettingsScreen(onBack: () -> Unit, openPage: (String) -> Unit) {
    val store = koinInject<AppStore>()

    val deviceCal = rememberDeviceCalendar()
    val prefs by store.state.collectAsStateWithLifecycle()

    val accountStore = koinInject<AccountStore>()
    val sessions by accountStore.sessions.collectAsStateWithLifecycle()
    val activeUserId = getSource(prefs)
    // This is null when the active source has no stored session, and the row then shows the
    // login-is-optional text.
    val session = sessions[activeUserId]

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        AppBar(
            title = "設定",
            onBack = onBack,
        )

        // ── デモ表示中の案内 ──（押下で開発者メニューを開く）
        if (prefs.demo) SettingGroup(Modifier.padding(bottom = 10.dp)) {
            SRow(
                title = "見本データを表示中",
                desc = "撮影用の架空のデータ。サーバーには何も送りません。開発者メニューで戻せます",
                icon = AkIcons.info,
                onClick = { openPage("dev") },
            )
        }

        // ── アカウント ──
        SettingGroup {
            SRow(
                title = "アカウント",
                desc = session?.let {
                    // Unknown provider ids are shown as they are. An empty provider list becomes
                    // "—" through ifBlank.
                    val methods = it.account.providers.joinToString("・") { p ->
                        when (p) {
                            "google" -> "Google"
                            "apple" -> "Apple"
                            else -> p
                        }
                    }.ifBlank { "—" }
                    "${methods} でログイン中・推しと設定を同期"
                } ?: "ログインは任意。ほかの端末と推しと設定をそろえる",
                icon = AkIcons.user,
                onClick = { openPage("account") },
            )
        }

        GroupLabel("お知らせ")
        SettingGroup {
            run {
                val wl = "ウォッチリスト"
                SRow(
                    wl,
                    if (prefs.notifications) "公開日・出演の更新を知らせる" else "お知らせは停止中",
                    AkIcons.notification,
                    accent = prefs.notifications,
                    onClick = {
                        openPage("seq")
                    }
                )
            }
        }

        GroupLabel("予定")
        SettingGroup {
            SRow(
                title = "カレンダーと同期",
                desc = when {
                    // "off" is checked before planSyncConfigured, so a configured but disabled
                    // sync still shows the general description.
                    prefs.planSync == "off" -> "一時記録とスケジュールケースの予定を端末カレンダーに並行記録"
                    prefs.planSyncConfigured -> deviceCalMode(prefs.planSync)
                    else -> "追加先と時間帯を設定してください"
                },
                icon = AkIcons.share,
                onClick = { openPage("planSync") },
            )
        }

        GroupLabel("このアプリ")
        SettingGroup {
            SRow(
                title = "アプリ情報",
                desc = "バージョン ${getAppVersion()}",
                icon = AkIcons.info,
                onClick = { openPage("about") },
            )
            SRow(
                title = "オープンソースライセンス",
                desc = "アプリに含まれる部品とそのライセンス",
                icon = AkIcons.page,
                onClick = { openPage("licenses") },
            )
        }

        // The padding is applied before the height, so the last row is kept clear of the
        // navigation bar.
        Spacer(Modifier.navigationBarsPadding().height(24.dp))
    }
}
