/*
 * Wraps one private SharedPreferences file as a store of strings, booleans and ints; several of
 * the methods are aliases that delegate to get, set and remove. Writes are applied in the
 * background.
 */
package app.store

import android.content.Context

/** The app's key-value store, persisted on the device in SharedPreferences. */
class KeyValueStore(context: Context, name: String = FILE) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun get(key: String): String? = prefs.getString(key, null)

    fun set(key: String, value: String?) {
        // Storing null deletes the key, so a later get returns null rather than an empty string.
        if (value == null) remove(key) else prefs.edit().putString(key, value).apply()
    }

    fun put(key: String, value: String?) = set(key, value)

    fun contains(key: String): Boolean = prefs.contains(key)

    fun remove(key: String) = prefs.edit().remove(key).apply()

    fun getString(key: String): String? = get(key)

    fun putString(key: String, value: String?) = set(key, value)

    /**
     * The default comes back when the key is missing.
     */
    fun getBoolean(key: String, default: Boolean = false): Boolean = prefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getInt(key: String, default: Int = 0): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    companion object {
        /** The preferences file the app's store lives in. */
        const val FILE = "wasp_store"
    }
}
