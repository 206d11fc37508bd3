package app.regex

/** Deferred search with [sequence] in [input] from [index]. */
class LazyMatchFind(val sequence: Regex, val input: CharSequence, val index: Int) : () -> Any? {

    /**
     * matchAt only accepts a match beginning exactly at index, otherwise null. The search runs on
     * every invocation.
     */
    override fun invoke(): Any? {
        return sequence.matchAt(input, index)
    }
}
