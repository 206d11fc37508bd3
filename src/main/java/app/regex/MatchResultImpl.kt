package app.regex

import collections.GroupList
import java.util.regex.Matcher
import util.findNextMatch

/**
 * The result of a single match of [matcher] on [input].
 */
internal class MatchResultImpl(
    val matcher: Matcher,
    val input: CharSequence
) {

    private var groupList: GroupList? = null

    /** Values of the captured groups; the list is created on first access. */
    val groups: List<String>
        get() {
            if (groupList == null) {
                groupList = GroupList(this)
            }
            return groupList!!
        }

    /** The range of indices in the original string where match was captured. */
    val range: IntRange get() = matcher.start() until matcher.end()

    /**
     * A string which was matched by this match:
     * `input.substring(range) == value`
     */
    val value: String get() = matcher.group()

    /**
     * Returns the next match on the input, searching from the end of this match
     * (one further if this match is empty), or null when that is past the end of the input.
     */
    fun nextMatch(): MatchResultImpl? {
        // Stepping one past an empty match keeps the search from finding that same empty match
        // again.
        val nextIndex = matcher.end() + if (matcher.end() == matcher.start()) 1 else 0
        // nextIndex may equal input.length, so an empty match at the very end can still be found.
        if (nextIndex > input.length) {
            return null;
        }

        // A new matcher leaves this result's matcher untouched, so range and value stay valid.
        val newMatcher = matcher.pattern().matcher(input)

        return  findNextMatch(newMatcher, nextIndex, input)
    }
}
