package pro.s3810.akibak.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import pro.s3810.akibak.data.AppStore
import pro.s3810.akibak.data.Oshi
import pro.s3810.akibak.data.Prefs

private fun oshiSheetFirstPairAction(
    onPick: (String, String) -> Unit,
    pair: Pair<String, String>,
) {
    onPick(pair.first, pair.second)
}

private fun oshiSheetSecondPairAction(
    onPick: (String, String) -> Unit,
    pair: Pair<String, String>,
) {
    onPick(pair.first, pair.second)
}

/** Passes the oshi key to the agency callback without its "agency:" prefix. */
private fun oshiSheetAgencyAction(
    openAgency: (String) -> Unit,
    oshi: Oshi,
) {
    // A key without the prefix passes through unchanged, since removePrefix returns the string as
    // is when it doesn't match.
    openAgency(oshi.key.removePrefix("agency:"))
}

private fun oshiSheetSetColor(
    store: AppStore,
    oshi: Oshi,
    ARGB: Long,
) {
    store.setOshiColor(oshi.key, ARGB)
}

private fun myOshiPrefs(prefs: State<Prefs>): Prefs = prefs.value

private fun findOshiPrefs(prefs: State<Prefs>): Prefs = prefs.value

@Composable
fun oshiSheetCloseButton(visible: MutableState<Boolean>) {
    // The lambda is remembered without keys, so it keeps the first `visible` it captured; a
    // different state passed on a later recomposition is not the one set to false.
    TextButton(onClick = remember { { visible.value = false } }) {
        Text("Close")
    }
}

private fun setFindOshiText(
    query: MutableState<String>,
    value: String,
) {
    query.value = value
}

private fun setFindOshiSearch(
    search: MutableState<String>,
    value: String,
) {
    search.value = value
}

private fun oshiSheetPrefs(prefs: State<Prefs>): Prefs = prefs.value
