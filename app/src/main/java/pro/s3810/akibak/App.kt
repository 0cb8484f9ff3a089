/*
 * The root composable wires app-wide background work to the screen tree. It reads preferences from
 * AppStore and the event load state from EventsRepository. Keyed LaunchedEffects rebuild
 * reminders, send opt-in stats, sync the account, refresh news and re-register push whenever their
 * keys change. Until the tutorial is finished only the tutorial is shown. After that, a NavHost
 * holds a five-tab main route plus detail routes, and an oshi sheet is layered above it and opened
 * through LocalOshiSheet. Push-open handling, the force-update dialog and the extension overlay
 * sit on top.
 */
package pro.s3810.akibak

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import coil3.ImageLoader
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.ktor3.KtorNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.crossfade
import io.ktor.client.HttpClient
import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import pro.s3810.akibak.api.AkibaClient
import pro.s3810.akibak.api.Endpoint
import pro.s3810.akibak.api.StatsPayload
import pro.s3810.akibak.api.sendStats
import pro.s3810.akibak.data.AccountStore
import pro.s3810.akibak.data.AccountSync
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.Load
import pro.s3810.akibak.data.NewsRepository
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.blocks
import pro.s3810.akibak.data.isAsmrKey
import pro.s3810.akibak.data.planReminders
import pro.s3810.akibak.data.source
import pro.s3810.akibak.data.syncPush
import pro.s3810.akibak.demo.StoreShot
import pro.s3810.akibak.platform.Notifier
import pro.s3810.akibak.platform.PushBridge
import pro.s3810.akibak.platform.getPlatformName
import pro.s3810.akibak.screens.AgencyScreen
import pro.s3810.akibak.screens.AsmrPersonScreen
import pro.s3810.akibak.screens.CalendarScreen
import pro.s3810.akibak.screens.Dev0Band
import pro.s3810.akibak.screens.EventDetailScreen
import pro.s3810.akibak.screens.ForceUpdateDialog
import pro.s3810.akibak.screens.HomeScreen
import pro.s3810.akibak.screens.LocalOshiSheet
import pro.s3810.akibak.screens.NewsDetailScreen
import pro.s3810.akibak.screens.NewsTab
import pro.s3810.akibak.screens.OshiScreen
import pro.s3810.akibak.screens.OshiSheet
import pro.s3810.akibak.screens.SearchScreen
import pro.s3810.akibak.screens.SettingsPageScreen
import pro.s3810.akibak.screens.SettingsScreen
import pro.s3810.akibak.screens.TalentScreen
import pro.s3810.akibak.screens.TutorialScreen
import pro.s3810.akibak.ui.AkIcons
import pro.s3810.akibak.ui.AkibaTheme
import pro.s3810.akibak.ui.ak
import pro.s3810.akibak.ui.live
import pro.s3810.akibak.ui.moe

/** 下部タブの1項目。 */
private data class Tab(val label: String, val icon: ImageVector)

const val APP_BUILD = 11
/**
 * Sent as the version field of the stats payload.
 */
const val APP_VERSION = "1.0.0"

/**
 * The list order fixes the tab indices used elsewhere: 0 home, 1 calendar, 2 oshi, 3 search, 4
 * news. openTab, the when(tab) in the main route and the badge check at index 4 all assume this
 * order, so reorder them together.
 */
private val TABS = listOf(
  Tab("ホーム", AkIcons.home),
  Tab("カレンダー", AkIcons.cal),
  Tab("推し", AkIcons.heart),
  Tab("さがす", AkIcons.search),
  Tab("お知らせ", AkIcons.bell),
)

/**
 * Registers the image loader as the Coil singleton, then resolves its collaborators through Koin
 * on composition.
 */
@Composable
fun App() {
  // 画像はディスクキャッシュを持たず毎回取得する。
  setSingletonImageLoaderFactory { ctx ->
    ImageLoader.Builder(ctx)
      .components { add(KtorNetworkFetcherFactory(), Uri::class) }
      .diskCache(null)
      .diskCachePolicy(CachePolicy.DISABLED)
      .crossfade(true)
      .build()
  }
  val store = koinInject<AppStore>()
  val repo = koinInject<EventsRepository>()
  val notifier = koinInject<Notifier>()
  // Both are delegated state, so each emission from the store or repository recomposes App and may
  // restart any effect keyed on these values.
  val prefs by store.state.collectAsStateWithLifecycle()
  val load by repo.state.collectAsStateWithLifecycle()

  // Runs once on first composition and again whenever preview mode is toggled, so events are
  // refetched for the new mode.
  LaunchedEffect(prefs.demo) { repo.refresh() }

  // 予定・推し・通知設定が変わるたびリマインダーを組み直す。
  // プレビュー(demo)中は通知を触らない。
  LaunchedEffect(
    load, prefs.marks, prefs.oshi,
    prefs.notify, prefs.notifyDayBefore, prefs.notifyMorning, prefs.notifyDeadline,
  ) {
    // When the load state is not Ready, the effect returns before replaceAll, so the previously
    // scheduled reminders stay as they are.
    if (prefs.demo) return@LaunchedEffect
    val events = (load as? Load.Ready)?.events ?: return@LaunchedEffect
    notifier.replaceAll(planReminders(events, prefs))
  }

  // 利用統計（任意オプトイン）: プレビュー中・チュートリアル前は送らない。
  val source = prefs.source
  val akiba = koinInject<AkibaClient>()
  val ktor = koinInject<HttpClient>()
  LaunchedEffect(prefs.stats, prefs.statsId, source) {
    // Uses store.current rather than the captured prefs so the check sees the latest values,
    // including statsSentAt, which is not an effect key. Example: if the last send was at t, now =
    // t + 71999 returns early, while t + 72000 sends.
    val live = store.current
    val now = Clock.System.now().epochSeconds
    // 前回送信から 20 時間（72000 秒）経つまでは送らない。
    if (live.demo || !live.stats || !live.tutorialDone || now - live.statsSentAt < 72000L) {
      return@LaunchedEffect
    }
    val ack = akiba.sendStats(
      ktor,
      StatsPayload(
        live.statsId,
        live.regions,
        // ASMR のキーは統計から除外する
        live.oshi.map { it.key }.filterNot(::isAsmrKey),
        live.gender.name.lowercase(),
        APP_VERSION,
        getPlatformName(),
      ),
    )
    // The timestamp advances only on an acknowledged send, so a failed send leaves it unchanged
    // and the next run of this effect tries again.
    if (ack) store.edit { it.copy(statsSentAt = now) }
  }

  val accountSync = koinInject<AccountSync>()
  val accounts = koinInject<AccountStore>()
  // Sessions are keyed by source, so acct is null when the current source has no session.
  val acct = accounts.sessions.collectAsStateWithLifecycle().value[source]
  // ログイン中は推しスタンプや設定が変わるたび、少し待ってから同期する。
  LaunchedEffect(acct?.token, prefs.oshiStamps, prefs.prefsStamp) {
    if (acct?.token == null) return@LaunchedEffect
    // Acts as a debounce. A key change cancels the running coroutine, so several changes within
    // 2.5 seconds restart the wait and only the last one reaches sync().
    delay(2500)
    accountSync.sync()
  }
  val scope = rememberCoroutineScope()
  val news = koinInject<NewsRepository>()
  val fresh by news.state.collectAsStateWithLifecycle()
  // 参照元が変わったらお知らせを取り直す。
  LaunchedEffect(prefs.source) { news.refresh() }
  // 復帰時に同期とお知らせの再取得。
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    // The resume callback is not suspending, so the work is launched on the composition's scope,
    // which is cancelled when App leaves composition.
    if (acct?.token != null) scope.launch { syncAccount(accountSync) }
    scope.launch { refreshNews(news) }
  }

  // 強制更新ダイアログを閉じたか（blocks のときは閉じても出し続ける）。
  var dismissed by rememberSaveable { mutableStateOf(false) }
  // The push registration effect below restarts on this token and on every listed preference, so
  // any change to delivery settings resends the registration through syncPush.
  val fcmToken by PushBridge.token.collectAsStateWithLifecycle()
  // プッシュ登録の同期: トークンや配信に関わる設定が変わるたび送り直す。
  LaunchedEffect(
    acct?.token, fcmToken, prefs.tutorialDone, prefs.notify, prefs.oshi, prefs.regions,
    prefs.includeOnline, prefs.expedition, prefs.pushNearOnly, prefs.slotsWeekday, prefs.slotsHoliday,
    prefs.rush, prefs.yuruDaily, prefs.pushShorts, prefs.news, prefs.source,
  ) { syncPush(store, akiba, ktor, fcmToken, acct?.token) }
  AkibaTheme {
    // 全画面に地色(ground)を敷く。
    Surface(Modifier.fillMaxSize(), color = ak.ground) {
      // 開発用エンドポイント接続中は上端に帯を出す。
      val dev0 = prefs.endpoint == Endpoint.Dev0.key && !prefs.demo
      Column(Modifier.fillMaxSize()) {
        if (dev0) {
          Box(Modifier.background(Color(0xFFFFD84D)).statusBarsPadding()) { Dev0Band() }
        }
        // When the band already pads for the status bar, the content consumes the status-bar
        // insets so screens below do not pad for it a second time.
        Box(
          Modifier.weight(1f)
            .then(if (dev0) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier)
        ) {
          if (!prefs.tutorialDone) {
            // Once tutorialDone becomes true, recomposition swaps in the navigation branch below.
            TutorialScreen { oshi, sources, gender -> store.finishTutorial(oshi, sources, gender) }
          } else {
            val nav = rememberNavController()
            // Keeps the MutableIntState object as well as the delegate, because handlePushOpen
            // needs the holder to switch tabs. The starting tab comes from StoreShot.
            val tabState = rememberSaveable { mutableIntStateOf(StoreShot.tab()) }
            var tab by tabState
            var searchCat by rememberSaveable { mutableStateOf<String?>(StoreShot.searchCat()) }
            // Uses plain remember, so an open sheet is not restored after the activity is
            // recreated.
            var openOshi by remember { mutableStateOf<Oshi?>(null) }
            // シートを閉じてメイン画面まで戻る。
            val backToMain: () -> Unit = {
              openOshi = null
              nav.popBackStack(MainRoute, inclusive = false)
            }
            // "cal" / "oshi" はそのタブへ、それ以外は検索カテゴリとして「さがす」へ。
            val openTab: (String) -> Unit = { k ->
              tab = when (k) {
                "cal" -> 1
                "oshi" -> 2
                else -> {
                  // Example: openTab("cal") sets tab 1 and leaves searchCat alone. openTab("x")
                  // sets searchCat to "x" and then tab to 3.
                  searchCat = k
                  3
                }
              }
            }
            // Runs once per entry into this branch. StoreShot gets the store, the controller and a
            // setter that can open the sheet.
            LaunchedEffect(Unit) { StoreShot.stage(store, nav) { openOshi = it } }
            // Screens anywhere under the NavHost can open the sheet by calling the provided
            // lambda, without passing callbacks down.
            CompositionLocalProvider(LocalOshiSheet provides { o: Oshi -> openOshi = o }) {
              NavHost(nav, startDestination = MainRoute) {
                composable<MainRoute> {
                  val onEvent: (String) -> Unit = { nav.navigate(EventRoute(it)) }
                  val onAgency: (String) -> Unit = { nav.navigate(AgencyRoute(it)) }
                  val onTalent: (String, String) -> Unit = { a, s -> nav.navigate(TalentRoute(a, s)) }
                  val onAsmr: (String, String) -> Unit = { r, n -> nav.navigate(AsmrPersonRoute(r, n)) }
                  Scaffold(
                    bottomBar = {
                      TabBar(tab, fresh.unread) { i ->
                        // 「さがす」表示中にもう一度押すとカテゴリを解除する
                        if (i == 3 && tab == 3) searchCat = null
                        // The reset check reads the old tab, so it must run before this
                        // assignment.
                        tab = i
                      }
                    },
                    containerColor = ak.ground,
                  ) { scaffoldPad ->
                    val m = Modifier.padding(scaffoldPad).consumeWindowInsets(scaffoldPad)
                    // The else branch covers index 4, and any value outside 0–3 also shows the
                    // news tab.
                    when (tab) {
                      0 -> HomeScreen(m, onEvent, { nav.navigate(SettingsRoute) }, openTab, onAsmr)
                      1 -> CalendarScreen(m, onEvent)
                      2 -> OshiScreen(m, onEvent, onAgency, onTalent, onAsmr)
                      3 -> SearchScreen(
                        m, searchCat, { searchCat = it },
                        onEvent, onAgency, onTalent, onAsmr,
                        { nav.navigate(ExtraRoute()) },
                      )
                      else -> NewsTab(
                        m,
                        { nav.navigate(NewsDetailRoute(it)) },
                        { nav.navigate(SettingsRoute) },
                        { nav.navigate(SettingsPageRoute("notify")) },
                      )
                    }
                  }
                }
                composable<SettingsRoute> {
                  SettingsScreen(
                    { nav.popBackStack() },
                    { k -> nav.navigate(SettingsPageRoute(k)) },
                  )
                }
                composable<SettingsPageRoute> { e ->
                  SettingsPageScreen(
                    e.toRoute<SettingsPageRoute>().key,
                    { nav.popBackStack() },
                    { k -> nav.navigate(SettingsPageRoute(k)) },
                  )
                }
                composable<NewsDetailRoute> { e ->
                  NewsDetailScreen(e.toRoute<NewsDetailRoute>().id) { nav.popBackStack() }
                }
                composable<EventRoute> { e ->
                  EventDetailScreen(e.toRoute<EventRoute>().id, { nav.popBackStack() }, { a, s -> nav.navigate(TalentRoute(a, s)) })
                }
                composable<AgencyRoute> { e ->
                  AgencyScreen(e.toRoute<AgencyRoute>().slug, { nav.popBackStack() }, { a, s -> nav.navigate(TalentRoute(a, s)) }, { nav.navigate(EventRoute(it)) })
                }
                composable<AsmrPersonRoute> { e ->
                  val a = e.toRoute<AsmrPersonRoute>()
                  AsmrPersonScreen(a.role, a.name, { nav.popBackStack() }, { ro, n -> nav.navigate(AsmrPersonRoute(ro, n)) })
                }
                // 拡張サイトが無い場合はメインへ戻す。
                composable<ExtraRoute> { e ->
                  Extras.site?.Screen(
                    e.toRoute<ExtraRoute>().path,
                    { nav.popBackStack() },
                  ) ?: LaunchedEffect(Unit) { backToMain() }
                }
                composable<TalentRoute> { e ->
                  val t = e.toRoute<TalentRoute>()
                  TalentScreen(t.agency, t.slug, { nav.popBackStack() }, { nav.navigate(AgencyRoute(it)) }, { nav.navigate(EventRoute(it)) })
                }
              }
              // ステータスバーの下に半透明の地色を敷く。
              Box(
                Modifier.fillMaxWidth()
                  .windowInsetsTopHeight(WindowInsets.statusBars)
                  .background(ak.ground.copy(alpha = 0.94f))
              )
              // Drawn after the NavHost and the status-bar scrim, so the sheet layers above both.
              openOshi?.let { o ->
                OshiSheet(
                  o,
                  { openOshi = null },
                  {
                    // Pops to the main route and then selects the calendar tab.
                    backToMain()
                    tab = 1
                  },
                  {
                    openOshi = null
                    // Closes the sheet first so it does not cover the screen being pushed. The two
                    // callbacks below do the same.
                    nav.navigate(AgencyRoute(it))
                  },
                  { a, s ->
                    openOshi = null
                    nav.navigate(TalentRoute(a, s))
                  },
                  { r, n ->
                    openOshi = null
                    nav.navigate(AsmrPersonRoute(r, n))
                  },
                )
              }
            }
            // 通知タップで開いた先へ移動する。
            val open = PushBridge.open.collectAsStateWithLifecycle()
            // Passed to handlePushOpen together with the controller and the tab holder.
            val uri = LocalUriHandler.current
            // Keyed on the value; handlePushOpen consumes it, so the same target can come again.
            LaunchedEffect(open.value) { handlePushOpen(backToMain, nav, open, tabState, uri) }
          }
        }
      }
      // dismissed is saveable, so a dismissal survives recreation. A dialog for which blocks() is
      // true is shown again even after it has been dismissed.
      fresh.forceUpdate?.let { fu ->
        if (!dismissed || fu.blocks()) ForceUpdateDialog(fu) { dismissed = true }
      }
      // プレビュー演出中は拡張サイトのオーバーレイを出さない。
      if (prefs.tutorialDone && !prefs.demo) {
        // Drawn last inside the Surface, above the dialog and all screens.
        Extras.site?.Overlay()
      }
    }
  }
}

@Composable
private fun TabBar(tab: Int, unread: Int, onSelect: (Int) -> Unit) {
  // The divider sits above the bar, and the column shares the bar's surface color.
  Column(modifier = Modifier.background(ak.surface)) {
    HorizontalDivider(thickness = 1.dp, color = ak.line)
    NavigationBar(
      containerColor = ak.surface,
      tonalElevation = 0.dp,
    ) {
      TABS.forEachIndexed { i, t ->
        NavigationBarItem(
          selected = tab == i,
          onClick = { onSelect(i) },
          icon = {
            // お知らせタブには未読数のバッジを付ける
            if (i == 4 && unread > 0) {
              // The badge appears only on index 4 and only when the unread count is positive.
              BadgedBox(
                badge = {
                  Badge(containerColor = live, contentColor = Color.White) {
                    // Example: 150 unread shows "99+", while 7 shows "7".
                    Text(if (unread > 99) "99+" else unread.toString())
                  }
                },
              ) {
                // The badge text is not part of the description, so the unread count is included
                // here for accessibility.
                Icon(t.icon, "${t.label}（未読 ${unread}件）", Modifier.size(22.dp))
              }
            } else {
              // The description is null because the visible label already names the tab.
              Icon(t.icon, null, Modifier.size(22.dp))
            }
          },
          label = {
            Text(
              t.label,
              fontSize = 11.sp,
              fontWeight = FontWeight.Bold,
              maxLines = 1,
            )
          },
          colors = NavigationBarItemDefaults.colors(
            selectedIconColor = moe,
            selectedTextColor = moe,
            indicatorColor = ak.moeSoft,
            unselectedIconColor = ak.muted,
            unselectedTextColor = ak.muted,
          ),
        )
      }
    }
  }
}
