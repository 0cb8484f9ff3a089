/*
 * Immutable snapshot held by NewsRepository's StateFlow and replaced by copy on every change.
 */
package pro.s3810.akibak.data

import pro.s3810.akibak.api.ForceUpdate
import pro.s3810.akibak.api.NewsItem

data class NewsState(
    /** 一度でも取得できたか。 */
    val loaded: Boolean = false,
    val failed: Boolean = false,
    /** 掲示中のお知らせ（端末の時計で切ってある・緊急が上、あとは新しい順）。 */
    val items: List<NewsItem> = emptyList(),
    val forceUpdate: ForceUpdate? = null,
    /** 既読ID（端末保存）。 */
    val read: Set<String> = emptySet(),
) {
    /**
     * Counts posted items whose ID isn't in read, so stale read IDs never lower it.
     */
    val unread get() = items.count { it.id !in read }
}
