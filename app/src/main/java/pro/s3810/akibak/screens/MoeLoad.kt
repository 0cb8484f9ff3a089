package pro.s3810.akibak.screens

/**
 * The value is held even while done is false, so callers check done.
 */
data class MoeLoad<T>(val value: T, val done: Boolean)
