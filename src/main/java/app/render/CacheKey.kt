/*
 * Identifies a cache entry by a string key plus string extras, and can be passed through a Parcel.
 * Equality and hash use both fields, and map equality ignores order, so extras built in different
 * insertion orders give equal keys. The parcel holds the key, the entry count, then each name and
 * value, which the creator reads back in that same order.
 */
package app.render

import android.os.Parcel
import android.os.Parcelable

/**
 * A key for a cache entry.
 */
class CacheKey(
    val key: String,
    val extras: Map<String, String>,
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is CacheKey &&
            this.key == other.key &&
            this.extras == other.extras
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        // For key "a" with empty extras: 31 * 97 + 0 = 3007.
        result = 31 * result + extras.hashCode()
        return result
    }

    override fun toString(): String {
        return "Key(key=$key, extras=$extras)"
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeInt(extras.size)
        for ((entryKey, value) in extras) {
            parcel.writeString(entryKey)
            parcel.writeString(value)
        }
    }

    private companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<CacheKey> {
            override fun createFromParcel(parcel: Parcel): CacheKey {
                // The !! makes a null string fail with an exception instead of building a key.
                val key = parcel.readString()!!
                val size = parcel.readInt()
                // LinkedHashMap keeps the extras in the order they were written.
                val extras = LinkedHashMap<String, String>(size)
                repeat(size) {
                    val entryKey = parcel.readString()!!
                    val value = parcel.readString()!!
                    extras[entryKey] = value
                }
                return CacheKey(key, extras)
            }

            override fun newArray(size: Int) = arrayOfNulls<CacheKey>(size)
        }
    }
}
