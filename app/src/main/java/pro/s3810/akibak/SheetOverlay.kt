package pro.s3810.akibak

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.demo.StoreShot

// StoreShot から取り出したオーバーレイ指定に応じてシートや画面を開く（デモ撮影用）。
internal fun applySheetOverlay(
    store: AppStore,
    nav: NavHostController,
    sheetOshi: MutableState<Oshi?>,
) {
    // Unknown or absent overlay values do nothing. If no oshi matches the key, the sheet value
    // becomes null.
    when (StoreShot.takeOverlay()) {
        "oshi-sheet" -> sheetOshi.value =
            store.current.oshi.firstOrNull { it.key == "talent:kirameki-flask/hotaka-itsuki" }
        "detail" -> nav.navigate(EventRoute("demo-ruru-concert"))
        "agency" -> nav.navigate(AgencyRoute("milky-harbor"))
        else -> Unit
    }
}
