/*
 * Suspend wrapper that returns the result of AccountSync.syncIfStale.
 */
package pro.s3810.akibak

import pro.s3810.akibak.data.AccountSync

internal suspend fun syncAccount(accountSync: AccountSync) = accountSync.syncIfStale()
