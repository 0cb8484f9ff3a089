/*
 * Backs KeyValueStore with the private SharedPreferences file "secure", kept apart from the
 * settings file; setting null removes the key and every write goes out with apply().
 */
package pro.s3810.akibak.platform

import android.content.Context
import pro.s3810.akibak.data.KeyValueStore

/** サインインのセッションを置く、アプリ専用の SharedPreferences（設定とは別ファイル）。 */
class SecureStore(context: Context) : KeyValueStore {
    private val prefs = context.getSharedPreferences("secure", Context.MODE_PRIVATE)

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun set(key: String, value: String?) {
        if (value == null) prefs.edit().remove(key).apply() else prefs.edit().putString(key, value).apply()
    }
}
