package pro.s3810.akibak.screens

import pro.s3810.akibak.data.NewsRepository

/** ニュースタブからの再読み込み。refresh は既定の引数で呼ぶ。 */
internal suspend fun newsTabRefresh(repo: NewsRepository) {
    // Suspends until refresh returns; any exception it throws reaches the caller.
    repo.refresh()
}
