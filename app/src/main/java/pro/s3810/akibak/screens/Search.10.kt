package pro.s3810.akibak.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import org.koin.compose.koinInject
import pro.s3810.akibak.data.EventsRepository
import pro.s3810.akibak.data.Load
import pro.s3810.akibak.data.Prefs
import pro.s3810.akibak.data.today
import pro.s3810.akibak.ui.FilterRow
import pro.s3810.akibak.ui.MapPlaceholder
import pro.s3810.akibak.ui.SecHead

private val AKIBA_FILTERS = listOf("今週末", "今月", "すべて", "コラボカフェ", "ポップアップ")

@Composable
private fun AkibaCat(prefs: Prefs, onSelect: (String) -> Unit) {
    val uriHandler = LocalUriHandler.current
    // Indices follow the AKIBA_FILTERS order; 2 is "すべて".
    var filter by rememberSaveable { mutableIntStateOf(2) }      // 0=週末/1=月/2=すべて/3=カフェ/4=ポップアップ
    var catFilter by rememberSaveable { mutableStateOf<String?>(null) }   // 秋葉の種類
    // Stays empty until the repository reaches Ready, which hides the category row.
    val categories = (koinInject<EventsRepository>().state.collectAsStateWithLifecycle().value as? Load.Ready)?.categories ?: emptyList()

    FilterRow(AKIBA_FILTERS, filter) { filter = it }
    EventsOrNull { events ->
        val today = today()
        // 終了していない秋葉のイベントのみ
        val akibaOnly = events.filter { !it.over && it.akiba }
        val usedCats = categories.filter { c -> akibaOnly.any { it.category == c.key } }
        if (usedCats.isNotEmpty()) {
            // The null key comes first, so index 0 always means no category filter.
            val catKeys = listOf<String?>(null) + usedCats.map { it.key }
            FilterRow(
                catKeys.map { k -> if (k == null) "種類：すべて" else CATEGORY_SHORT[k] ?: usedCats.first { it.key == k }.label },
                catKeys.indexOf(catFilter).coerceAtLeast(0),
            ) { catFilter = catKeys[it] }
        }

        // まず種類で絞る → 続けて期間/カテゴリのタブ
        val inCat = akibaOnly.filter { catFilter == null || it.category == catFilter }
        val list = when (filter) {
            0 -> { val (s, e) = weekend(today); inCat.filter { it.overlaps(s, e) } }
            // First of the month plus one month minus one day is the month's last day, so the
            // range runs from today to month end, including a leap-year 29th.
            1 -> { val end = LocalDate(today.year, today.month, 1) + DatePeriod(months = 1, days = -1); inCat.filter { it.overlaps(today, end) } }
            3 -> inCat.filter { it.type == "cafe" }
            4 -> inCat.filter { it.type == "popup" }
            else -> inCat
        }.sortedBy { it.date }

        EventList(list, prefs, onSelect)
    }
    SecHead("MAP", "秋葉原の地図")
    MapPlaceholder { uriHandler.openUri(mapUrl("秋葉原駅")) }
}
