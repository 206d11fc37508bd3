package app.prefs

import android.content.Context
import android.content.SharedPreferences
import app.store.KeyValueStore

/**
 * The trial's state as the gates read it, straight from the key-value store's preferences, where
 * the settings store (app.config.PluginRepository.saveTrial) keeps what a successful trial start
 * returned: its expiry and the production keys. Nothing here starts a trial.
 */
class TrialStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences(KeyValueStore.FILE, Context.MODE_PRIVATE)
    val preferences: SharedPreferences get() = prefs

    fun storedKeys(): Set<String> = prefs.all.keys

    fun isTrialActive(): Boolean =
        (prefs.getString("trial_expires_at", null)?.toLongOrNull() ?: 0L) > System.currentTimeMillis()
}
