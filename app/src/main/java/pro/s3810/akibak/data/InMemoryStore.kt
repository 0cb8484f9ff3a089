/*
 * Backs KeyValueStore with a map held only in this object.
 */
package pro.s3810.akibak.data

/** 永続化なし・プロセス内だけのストア（再起動で消える）。 */
class InMemoryStore : KeyValueStore {
    private val values = mutableMapOf<String, String>()

    override fun get(key: String): String? = values[key]

    override fun set(key: String, value: String?) {
        // Removing on null makes later get calls return null.
        if (value == null) values.remove(key) else values[key] = value
    }
}
