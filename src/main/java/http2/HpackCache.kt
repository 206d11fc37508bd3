package http2

import app.render.CacheKey
import cache.CacheValue
import collection.AccessOrderMap
import memory.StrongMemoryCache
import okio.Buffer
import okio.BufferedSource
import okio.ByteString
import okio.buffer
import sync.LockObject
import java.io.IOException

/**
 * Holds two implementations in one class, selected by [kind]:
 * kind 1 is an LRU memory cache, kind 0 is an HPACK header reader.
 * The fields are shared: for the reader [hitCount] counts dynamic table entries,
 * [missCount] their byte size, [size] is the next free table index, [maxSize] the
 * table size setting, [map] the decoded header list, [lock] the source and
 * [holder] the dynamic table.
 */
internal class HpackCache {
    private val kind: Int

    var hitCount = 0

    var missCount = 0

    var holder: Any?

    var maxSize: Int

    val map: Any

    val lock: Any

    var size = 0

    constructor(maxSize: Int, owner: StrongMemoryCache) {
        kind = 1
        holder = owner
        this.maxSize = maxSize
        require(maxSize > 0) { "maxSize <= 0" }
        map = AccessOrderMap(1)
        lock = LockObject(11, 0.toByte())
    }

    constructor(source: ContinuationSource) {
        kind = 0
        maxSize = 4096
        map = ArrayList<Header>()
        lock = source.buffer()
        holder = arrayOfNulls<Header>(8)
        size = 7
    }

    // Called for entries that have been evicted or replaced; hands the old value
    // over to the owner's weak memory cache. Runs without holding the lock.
    fun entryRemoved(key: Any, oldValue: Any, newValue: Any?) {
        val value = oldValue as CacheValue
        (holder as StrongMemoryCache).weakMemoryCache.set(key as CacheKey, value.image, value.extras, value.size)
    }

    /** Returns the size of the entry for [key] and [value] in user-defined units.  */
    private fun sizeOf(key: Any, value: Any): Int {
        return (value as CacheValue).size
    }

    /** Evicts dynamic table entries until at least [bytesToRecover] bytes are freed; returns the count evicted. */
    fun evict(bytesToRecover: Int): Int {
        var remaining = bytesToRecover
        var entriesToEvict = 0
        if (remaining > 0) {
            val table = holder as Array<Header?>
            var j = table.size - 1
            while (j >= size && remaining > 0) {
                val toEvict = table[j]!!
                remaining -= toEvict.hpackSize
                missCount -= toEvict.hpackSize
                hitCount--
                entriesToEvict++
                j--
            }
            System.arraycopy(table, size + 1, table, size + 1 + entriesToEvict, hitCount)
            size += entriesToEvict
        }
        return entriesToEvict
    }

    /** Returns the cached value for [key], or null if there is none. */
    operator fun get(key: Any): Any? {
        val value = synchronized(lock) {
            val mapValue = (map as AccessOrderMap).map[key]
            if (mapValue == null) {
                missCount++
                return null
            }
            hitCount++
            mapValue
        }
        return value
    }

    /** Returns the header name at [index] of the static table followed by the dynamic table. */
    fun getHeader(index: Int): ByteString {
        if (index >= 0 && index <= Hpack.STATIC_HEADER_TABLE.size - 1) {
            return Hpack.STATIC_HEADER_TABLE[index].name
        }
        val dynamicTableIndex = index - Hpack.STATIC_HEADER_TABLE.size
        if (index >= 0 && dynamicTableIndex >= 0 && dynamicTableIndex < hitCount) {
            val tableIndex = size + 1 + dynamicTableIndex
            val table = holder as Array<Header?>
            if (tableIndex >= 0 && tableIndex < table.size) {
                val entry = table[tableIndex]
                if (entry != null) {
                    return entry.name
                }
            }
        }
        throw IOException("Header index too large " + (index + 1))
    }

    /** Caches [value] for [key]; a replaced value is passed to [entryRemoved]. */
    fun put(key: Any, value: Any) {
        val previous = synchronized(lock) {
            size += safeSizeOf(key, value)
            val old = (map as AccessOrderMap).map.put(key, value)
            if (old != null) {
                size -= safeSizeOf(key, old)
            }
            old
        }
        if (previous != null) {
            entryRemoved(key, previous, value)
        }
        trimToSize(maxSize)
    }

    fun insertEntry(entry: Header) {
        (map as ArrayList<Header>).add(entry)

        val delta = entry.hpackSize
        if (delta > maxSize) {
            // The entry is larger than the whole table: the table ends up empty.
            (holder as Array<Header?>).fill(null)
            size = (holder as Array<Header?>).size - 1
            hitCount = 0
            missCount = 0
            return
        }
        evict(missCount + delta - maxSize)

        if (hitCount + 1 > (holder as Array<Header?>).size) {
            // Grow the dynamic table; entries are kept at the end.
            val table = holder as Array<Header?>
            val newTable = arrayOfNulls<Header>(table.size * 2)
            System.arraycopy(table, 0, newTable, table.size, table.size)
            size = table.size - 1
            holder = newTable
        }
        val index = size--
        (holder as Array<Header?>)[index] = entry
        hitCount++
        missCount += delta
    }

    /** Reads a length-prefixed string, Huffman-decoding it when the high bit of the first byte is set. */
    fun readByteString(): ByteString {
        val source = lock as BufferedSource
        val firstByte = source.readByte()
        val huffmanDecode = (firstByte.toInt() and 0x80) == 128
        val length = readInt(firstByte.toInt() and 0xff, 127).toLong()

        if (huffmanDecode) {
            val decoded = Buffer()
            val root = Huffman.root
            var node = root
            var accumulator = 0
            var accumulatorBitCount = 0
            for (i in 0L until length) {
                val byteIn = source.readByte().toInt() and 0xff
                accumulator = (accumulator shl 8) or byteIn
                accumulatorBitCount += 8
                while (accumulatorBitCount >= 8) {
                    val childIndex = (accumulator ushr (accumulatorBitCount - 8)) and 0xff
                    node = node.children!![childIndex]!!
                    if (node.children == null) {
                        decoded.writeByte(node.symbol)
                        accumulatorBitCount -= node.terminalBitCount
                        node = root
                    } else {
                        accumulatorBitCount -= 8
                    }
                }
            }
            while (accumulatorBitCount > 0) {
                val childIndex = (accumulator shl (8 - accumulatorBitCount)) and 0xff
                val child = node.children!![childIndex]!!
                if (child.children != null) {
                    break
                }
                val terminalBitCount = child.terminalBitCount
                if (terminalBitCount > accumulatorBitCount) {
                    break
                }
                decoded.writeByte(child.symbol)
                accumulatorBitCount -= terminalBitCount
                node = root
            }
            return decoded.readByteString(decoded.size)
        }
        return source.readByteString(length)
    }

    fun readInt(firstByte: Int, prefixMask: Int): Int {
        val prefix = firstByte and prefixMask
        if (prefix < prefixMask) {
            return prefix // This was a single byte value.
        }

        // This is a multibyte value. Read 7 bits at a time.
        var result = prefixMask.toLong()
        var shift = 0
        while (true) {
            if (shift > 28) {
                throw IOException("HPACK integer overflow")
            }
            val b = (lock as BufferedSource).readByte().toInt() and 0xff
            if ((b and 0x80) == 0) {
                result += b.toLong() shl shift // Last byte.
                if (result > Int.MAX_VALUE) {
                    throw IOException("HPACK integer overflow")
                }
                return result.toInt()
            }
            result += (b and 0x7f).toLong() shl shift
            if (result > Int.MAX_VALUE) {
                throw IOException("HPACK integer overflow")
            }
            shift += 7
        }
    }

    private fun safeSizeOf(key: Any, value: Any): Int {
        val result = this.sizeOf(key, value)
        check(result >= 0) { "Negative size: $key=$value" }
        return result
    }

    /** Removes the eldest entries until the total size is at most [maxSize]. */
    fun trimToSize(maxSize: Int) {
        while (true) {
            val key: Any
            val value: Any
            synchronized(lock) {
                val entries = (map as AccessOrderMap).map
                check(size >= 0 && (entries.isNotEmpty() || size == 0)) {
                    "LruCache.sizeOf() is reporting inconsistent results!"
                }

                if (size <= maxSize || entries.isEmpty()) {
                    return
                }

                val toEvict = entries.entries.firstOrNull() ?: return

                key = toEvict.key
                value = toEvict.value
                entries.remove(key)
                size -= safeSizeOf(key, value)
            }

            entryRemoved(key, value, null)
        }
    }

    override fun toString(): String {
        return when (kind) {
            1 -> synchronized(lock) {
                val accesses = hitCount + missCount
                val hitPercent = if (accesses != 0) hitCount * 100 / accesses else 0
                "LruCache[maxSize=$maxSize,hits=$hitCount,misses=$missCount,hitRate=$hitPercent%]"
            }
            else -> super.toString()
        }
    }
}
