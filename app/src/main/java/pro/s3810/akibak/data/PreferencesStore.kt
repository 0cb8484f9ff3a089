/*
 * Backs KeyValueStore with a private SharedPreferences file named by the caller; a null value
 * removes the key, and any other value is stored as a string.
 */
package pro.s3810.akibak.data

import android.content.Context

/** 端末のアプリ専用 SharedPreferences に置くストア。 */
class PreferencesStore(context: Context, name: String) : KeyValueStore {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun set(key: String, value: String?) {
        // apply() でもメモリ上の値はすぐ変わるので、続けて読めば今の値が返る
        if (value == null) prefs.edit().remove(key).apply() else prefs.edit().putString(key, value).apply()
    }
}
