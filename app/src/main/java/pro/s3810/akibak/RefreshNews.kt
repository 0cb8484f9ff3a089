/*
 * Suspend wrapper that asks the repository to refresh news.
 */
package pro.s3810.akibak

import pro.s3810.akibak.data.NewsRepository

internal suspend fun refreshNews(repository: NewsRepository) = repository.refresh(15000L)
