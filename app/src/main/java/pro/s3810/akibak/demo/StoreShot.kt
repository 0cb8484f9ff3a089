/*
 * Holds one store-screenshot mode, chosen once by start, and turns it into a starting tab, a
 * preselected search category and one overlay (a sheet or a screen). Every other function reads
 * key. stage consumes the overlay through takeOverlay, so it opens something only on its first
 * call.
 */
package pro.s3810.akibak.demo

import androidx.navigation.NavHostController

import pro.s3810.akibak.AgencyRoute
import pro.s3810.akibak.EventRoute
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Oshi

/**
 * ストア用スクショ撮影モード。
 */
object StoreShot {

    /** 許可されたキー。ここに無い値は無効（[key] は null になる）。 */
    val KEYS = listOf("home", "calendar", "oshi", "oshi-sheet", "search", "agency", "detail", "news")

    const val SHEET_OSHI = "talent:kirameki-flask/hotaka-itsuki"

    const val AGENCY = "milky-harbor"

    const val EVENT = "demo-ruru-concert"

    var key: String? = null
        private set

    val active: Boolean get() = key != null

    fun start(value: String?) {
        // Surrounding whitespace is ignored. Null or any value not in KEYS clears key, so " detail
        // " selects detail mode and "Detail" turns the mode off.
        key = value?.trim()?.takeIf { it in KEYS }
    }

    /** [key] に対応するタブ番号。未設定・その他は 0。 */
    fun tab(): Int = when (key) {
        "calendar" -> 1
        "oshi", "oshi-sheet" -> 2
        "search", "agency" -> 3
        "news" -> 4
        else -> 0
    }

    /** 初回だけ [key] を返す——以降は null。 */
    fun takeOverlay(): String? {
        val first = if (overlayTaken) null else key
        // This flag is set even when key is null, so calling start later can no longer produce an
        // overlay.
        overlayTaken = true
        return first
    }

    private var overlayTaken = false

    /** agency のときだけ検索カテゴリを VTuber にする（他は null）。 */
    fun searchCat(): String? = if (key == "agency") "vtuber" else null

    // オーバーレイ指定に応じてシートや画面を開く（デモ撮影用）。
    internal fun stage(
        store: AppStore,
        nav: NavHostController,
        sheetOshi: (Oshi?) -> Unit,
    ) {
        // Keys without an overlay, such as home or search, and every call after the first, go to
        // else. For oshi-sheet, null is passed when the store has no oshi with that key.
        when (takeOverlay()) {
            "oshi-sheet" -> sheetOshi(store.current.oshi.firstOrNull { it.key == SHEET_OSHI })
            "detail" -> nav.navigate(EventRoute(EVENT))
            "agency" -> nav.navigate(AgencyRoute(AGENCY))
            else -> Unit
        }
    }
}
