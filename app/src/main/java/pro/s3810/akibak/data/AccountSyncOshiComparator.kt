package pro.s3810.akibak.data

import kotlin.comparisons.compareValues

// RemoteOshi を at の昇順に並べる
private class AccountSyncOshiComparator : Comparator<AccountSync.RemoteOshi> {
    /**
     * If at is nullable, compareValues puts a null at before any non-null value.
     */
    override fun compare(a: AccountSync.RemoteOshi, b: AccountSync.RemoteOshi): Int = compareValues(a.at, b.at)
}
