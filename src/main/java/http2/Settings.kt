package http2

internal class Settings {

    /** Bitfield of which flags that values contains. */
    private var set = 0
    private val values = IntArray(COUNT)

    operator fun set(id: Int, value: Int) {
        if (id < 0 || id >= values.size) {
            return // Discard unknown settings.
        }

        set = set or (1 shl id)
        values[id] = value
    }

    fun getInitialWindowSize(): Int = if (set and (1 shl Settings.INITIAL_WINDOW_SIZE) != 0) {
        values[Settings.INITIAL_WINDOW_SIZE]
    } else {
        Settings.DEFAULT_INITIAL_WINDOW_SIZE
    }

    companion object {
        /** Count of settings used by this implementation. */
        private const val COUNT = 10

        const val DEFAULT_INITIAL_WINDOW_SIZE = 65535

        /** Window size in bytes. */
        const val INITIAL_WINDOW_SIZE = 7
    }

    /** Merge [other] into this. Any values defined in both will overwrite. */
    fun merge(other: Settings): Unit = repeat(COUNT) { i ->
        if (other.set and (1 shl i) != 0) set(i, other.values[i])
    }
}
