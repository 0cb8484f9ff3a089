@file:JvmName("NewsRepositoryKt")

package pro.s3810.akibak.data

import pro.s3810.akibak.api.ForceUpdate
import pro.s3810.akibak.api.NewsItem
import pro.s3810.akibak.api.compareVersions

val NewsItem.prio: NewsPriority get() = NewsPriority.of(priority)

/**
 * Unknown or new kinds get the generic label.
 */
val NewsItem.kindLabel: String get() = when (kind) {
    "update" -> "アップデート"
    "maintenance" -> "メンテナンス"
    "force_update" -> "更新のお願い"
    else -> "お知らせ"
}

/** force_update が自分を止めるか（最低対応版より古いか）。未設定は止めない。 */
fun ForceUpdate.blocks(version: String = "1.0.0"): Boolean {
    // A null or blank minimum never blocks. Otherwise only a version that compares below it
    // blocks.
    val min = minVersion
    return !min.isNullOrBlank() && compareVersions(version, min) < 0
}
