/*
 * Keeps a multimap in one MutableScatterMap, where each key holds a single value until a second,
 * different value arrives. At that point the value is replaced by a MutableScatterSet holding
 * both. put grows entries, remove shrinks one key's entry, and removeValue sweeps a value out of
 * every key. They read and write the map's internal arrays and metadata words in place, so all
 * three depend on the map's slot layout staying as it is.
 */
package app.scatter

import androidx.collection.MutableScatterMap
import androidx.collection.MutableScatterSet
import l.K_2
import support.Checks

// -------------------------------------------------------------------------
// ScatterScopeMap
// -------------------------------------------------------------------------

class ScatterScopeMap(kind: Int) {
    val table = MutableScatterMap<Any?, Any?>()

    init {
        if (kind == 1) {
            K_2.a()
            ArrayList<Any?>()
            ArrayList<Any?>()
            ArrayList<Any?>()
            ArrayList<Any?>()
            ArrayList<Any?>()
        }
    }

    fun put(key: Any?, value: Any?) {
        val m = table
        val index = m.d(key)
        // A negative index marks an absent key, and its bitwise inverse is the slot to fill, e.g.
        // -6 gives slot 5.
        val added = index < 0
        val existing = if (added) null else m.c[index]

        // Traced: put(k,"a") stores "a", and putting the same "a" again keeps it, since identity
        // is compared. put(k,"b") then swaps in the set {a,b}, and later values are added to that
        // set.
        val stored = when (existing) {
            null -> value
            is MutableScatterSet<*> -> {
                (existing as MutableScatterSet<Any?>).a(value)
                existing
            }
            else -> {
                if (existing !== value) {
                    MutableScatterSet<Any?>().also {
                        it.a(existing)
                        it.a(value)
                    }
                } else {
                    existing
                }
            }
        }
        if (added) {
            val slot = index.inv()
            m.b[slot] = key
            m.c[slot] = stored
        } else {
            m.c[index] = stored
        }
    }

    fun remove(key: Any?, value: Any?): Boolean {
        val m = table
        val existing = m.e(key) ?: return false

        if (existing is MutableScatterSet<*>) {
            val removed = (existing as MutableScatterSet<Any?>).j(value)
            if (removed && existing.g()) {
                m.g(key)
            }
            return removed
        }

        // A single value is compared with equals here, while put and removeValue compare by
        // identity.
        return if (existing == value) {
            m.g(key)
            true
        } else {
            false
        }
    }

    fun removeValue(value: Any?) {
        val m = table
        val meta = m.a
        val max = meta.size - 2

        for (i in 0..max) {
            var word = meta[i]
            // A word whose marker equals the constant is skipped whole; others are scanned byte by
            // byte.
            val marker = word.inv() shl 7 and word and -9187201950435737472L
            if (marker != -9187201950435737472L) {
                // The shift term is 1 only when i equals max, so the last word scans 7 bytes and
                // every earlier word 8.
                val count = 8 - (i - max).inv().ushr(31)
                for (j in 0 until count) {
                    // Only bytes below 128 are visited, and the slot is i*8+j, e.g. word 2, byte 3
                    // gives slot 19.
                    if (word and 0xFF < 128L) {
                        val slot = (i shl 3) + j
                        val k = m.b[slot]
                        val v = m.c[slot]
                        // A set loses the value and its slot is cleared when g() then holds; a
                        // single value must be the same object.
                        val doRemove = if (v is MutableScatterSet<*>) {
                            (v as MutableScatterSet<Any?>).j(value)
                            v.g()
                        } else {
                            v === value
                        }
                        if (doRemove) m.h(slot)
                    }
                    word = word shr 8
                }
                // Fewer than 8 bytes only happens on the last word, so the sweep ends there.
                if (count != 8) return
            }
            if (i == max) return
        }
    }

    fun clear() {
        val m = table
        if (m.e != 0) {
            val values = m.c
            val meta = m.a
            val max = meta.size - 2
            for (i in 0..max) {
                var word = meta[i]
                val marker = word.inv() shl 7 and word and -9187201950435737472L
                if (marker != -9187201950435737472L) {
                    val count = 8 - (i - max).inv().ushr(31)
                    for (j in 0 until count) {
                        if (word and 0xFF < 128L) {
                        }
                        word = word shr 8
                    }
                    if (count != 8) break
                }
                if (i == max) break
            }
            m.a()
        }
    }
}
