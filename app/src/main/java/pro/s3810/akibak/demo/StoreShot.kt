package pro.s3810.akibak.demo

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
        // Spaces around the value are trimmed before the check, so " news " becomes "news". Null,
        // blank or unknown values clear [key].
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
        // Set even when [key] is null, so a later start() still yields no overlay.
        overlayTaken = true
        return first
    }

    private var overlayTaken = false

    /** agency のときだけ検索カテゴリを VTuber にする（他は null）。 */
    fun searchCat(): String? = if (key == "agency") "vtuber" else null
}
