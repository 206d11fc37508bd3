/*
 * Pairs a bitmap with string extras as a cache value; equality, hash and text form are all built
 * from both fields.
 */
package app.render

import android.graphics.Bitmap

/**
 * A value for a cache entry.
 */
class CacheValue(
    val bitmap: Bitmap,
    val extras: Map<String, String>,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is CacheValue &&
            this.bitmap == other.bitmap &&
            this.extras == other.extras
    }

    override fun hashCode(): Int {
        // Same 31-based combination as the key, so equal values give equal hashes.
        var result = bitmap.hashCode()
        result = 31 * result + extras.hashCode()
        return result
    }

    override fun toString(): String {
        return "Value(bitmap=$bitmap, extras=$extras)"
    }
}
