package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.ui.AppBar
import pro.s3810.akibak.ui.CatTabs

@Composable
fun SearchScreen(
  modifier: Modifier, cat: String?, onCat: (String?) -> Unit,
  open: (String) -> Unit, openAgency: (String) -> Unit, openTalent: (String, String) -> Unit,
  openAsmr: (String, String) -> Unit = { _, _ -> }, openExtra: () -> Unit = {},
) {
  val store: AppStore = koinInject()
  val prefs by store.state.collectAsStateWithLifecycle()
  // The padding sits after verticalScroll, so it scrolls with the content.
  Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
    if (cat != null) {
      // An unknown cat gets the generic title here, and the when below routes it to AkibaCat, so
      // any non-null value still shows a page.
      val title = CAT_TABS.firstOrNull { it.first == cat }?.second ?: "さがす"
      // Back clears the category instead of leaving the screen, which returns to SearchTop.
      AppBar(title, "さがす", onBack = { onCat(null) })
      CatTabs(CAT_TABS, cat, onCat)
      when (cat) {
        "vtuber" -> VtuberCat(prefs, open, openAgency)
        "cos" -> CosCat(prefs, open)
        "figure" -> FigureCat()
        "asmr" -> AsmrCat(prefs, openAsmr)
        "tcg" -> TcgCat(prefs, open)
        else -> AkibaCat(prefs, open)
      }
    } else {
      SearchTop(prefs, onCat, open, openTalent, openExtra)
    }
    Spacer(Modifier.height(24.dp))
  }
}
