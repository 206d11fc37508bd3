package app.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The trial's state on the device: its expiry and the production keys the platform hands out with
 * a started trial (LazyDependencyFactory index 1 reads them). Nothing here starts a trial: only a
 * successful platform answer (PluginManager.saveTrialDevice) writes it.
 */
class TrialStore(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("torlano_trial", Context.MODE_PRIVATE)
    val preferences: SharedPreferences get() = prefs

    fun storedKeys(): Set<String> = prefs.all.keys

    fun expiresAt(): Long = prefs.getLong("trial_expires_at", 0L)

    fun isTrialActive(): Boolean = expiresAt() > System.currentTimeMillis()

    fun save(token: String, expiresAt: Long, config: Map<String, String>) {
        prefs.edit().apply {
            putString("trial_token", token)
            putLong("trial_expires_at", expiresAt)
            config.forEach { (k, v) -> putString(k, v) }
        }.apply()
    }

    /** Clears the trial token and the production keys; the expiry stays, so an ended trial shows as ended. */
    fun clear() {
        val keep = prefs.getLong("trial_expires_at", 0L)
        prefs.edit().clear().apply { if (keep > 0L) putLong("trial_expires_at", keep) }.apply()
    }
}
