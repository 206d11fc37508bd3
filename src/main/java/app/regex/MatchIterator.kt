package app.regex

/**
 * Iterates the ranges of [MatchSequence.input] that lie between successive matches
 * found by [MatchSequence.nextFunction].
 */
class MatchIterator(
    private val sequence: MatchSequence,
) : Iterator<IntRange> {


    /**
     * An out-of-range startIndex is clamped into 0..length rather than throwing.
     */
    private var nextSearchIndex: Int = sequence.startIndex.coerceIn(0, sequence.input.length)

    /** -1: not calculated yet, 0: no more items, 1: [nextMatch] is ready. */
    private var nextState: Int = -1

    private var nextMatch: IntRange? = null

    /** Start index of the next range to yield. */
    private var lastMatchStart: Int = nextSearchIndex

    private var matchCount: Int = 0

    fun calculateNext() {
        if (nextSearchIndex < 0) {
            nextState = 0
            nextMatch = null
            return
        }

        // With limit n > 0, the n-th range runs to the end of the input. For example, limit 2 on
        // "a,b,c" split on ',' yields 0..0, then 2..4.
        if (sequence.limit > 0 && ++matchCount >= sequence.limit || nextSearchIndex > sequence.input.length) {
            nextMatch = lastMatchStart..sequence.input.lastIndex
            // -1 marks the input as exhausted, so the next calculateNext sets state 0.
            nextSearchIndex = -1
        }
        else {
            val match = sequence.nextFunction(sequence.input, nextSearchIndex)

            if (match == null) {
                nextMatch = lastMatchStart..sequence.input.lastIndex
                nextSearchIndex = -1
            }
            else {
                val index = match.first
                val length = match.second
                nextMatch = lastMatchStart until index
                lastMatchStart = index + length
                // step past an empty match so the search advances
                nextSearchIndex = lastMatchStart + if (length == 0) 1 else 0
            }
        }
        nextState = 1
    }

    override fun hasNext(): Boolean {
        if (nextState == -1) {
            calculateNext()
        }
        return nextState == 1
    }

    override fun next(): IntRange {
        if (nextState == -1) {
            calculateNext()
        }
        if (nextState == 0) {
            throw NoSuchElementException()
        }
        // The cast holds because state 1 is only set after nextMatch has been assigned.
        val result = nextMatch as IntRange
        nextMatch = null
        nextState = -1
        return result
    }
}
