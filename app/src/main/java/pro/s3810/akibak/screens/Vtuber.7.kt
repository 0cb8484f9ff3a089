package pro.s3810.akibak.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.s3810.akibak.api.VtTalentItem
import pro.s3810.akibak.ui.ak

/** タレント選択ダイアログの中身。名前または読みの部分一致（空白は無視）で絞り込み、先頭200件を並べる。 */
@Composable
private fun talentPickerBody(query: MutableState<String>, talents: MutableState<List<VtTalentItem>?>) {
    Column {
        SearchField(query.value, "名前・読みで探す") { query.value = it }
        val all = talents.value
        // A null list means the talents are still loading.
        if (all == null) {
            Loading()
        } else {
            val q = query.value.replace(" ", "").replace("　", "").lowercase()
            val rows = all.filter {
                q.isEmpty() || it.name.replace(" ", "").lowercase().contains(q) ||
                    (it.reading ?: "").replace(" ", "").lowercase().contains(q)
            }
            // Counts every match, even past the 200 rows shown.
            Text("${rows.size}名", color = ak.muted, fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp))
            LazyColumn(modifier = Modifier.heightIn(max = 380.dp)) {
                // LazyColumn throws on duplicate keys, so each agency/slug pair must be unique.
                items(rows.take(200), key = { it.agency + "/" + it.slug }) { t -> talentPickerRow(t) }
            }
        }
    }
}
