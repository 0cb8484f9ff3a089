/*
 * Declares the string-keyed storage contract that InMemoryStore implements.
 */
package pro.s3810.akibak.data

/**
 * 薄いキーバリューストア。
 *
 * set(null) は削除。
 */
interface KeyValueStore {
    fun get(key: String): String?

    fun set(key: String, value: String?)
}
