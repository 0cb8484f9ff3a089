/*
 * Two-state result: NotReady holds nothing and, as Ready<Nothing>, fits any Ready<T> through
 * covariance; Ok wraps a value.
 */
package pro.s3810.akibak.api

sealed interface Ready<out T> {
    data object NotReady : Ready<Nothing>
    data class Ok<T>(val value: T) : Ready<T>
}
