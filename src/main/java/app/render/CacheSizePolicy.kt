/*
 * Works out once, at construction, what share of memory caching may use, dropping it on low-RAM
 * devices; both cache switches are fixed on.
 */
package app.render

import android.app.ActivityManager
import android.content.Context
import androidx.core.content.ContextCompat

class CacheSizePolicy(context: Context) {
    /** Share of memory used for caching: 20%, or 15% on low-RAM devices. */
    val ratio: Double = run {
        var percent = 0.2
        try {
            // A null manager fails the !! and lands in the catch, so the 0.2 default stays.
            val manager = ContextCompat.getSystemService(context, ActivityManager::class.java)!!
            if (manager.isLowRamDevice) {
                percent = 0.15
            }
        } catch (e: Exception) {
        }
        percent
    }

    val memoryCacheEnabled = true

    val diskCacheEnabled = true
}
