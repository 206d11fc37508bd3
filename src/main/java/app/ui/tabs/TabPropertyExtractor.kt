package app.ui.tabs

import n.A_2
import n.l_2
import o.e_2
import v1.h_2

/**
 * Extracts a value by kind:
 * 0 = the entry's id, 1 and 2 = transitions built on a 700 tween.
 */
class TabPropertyExtractor(private val kind: Int) : (Any?) -> Any? {

    /**
     * Any kind other than 0 or 1 yields the second transition.
     */
    override fun invoke(input: Any?) = when (kind) {
        // Throws ClassCastException when input is not h_2.
        0 -> (input as h_2).m
        1 -> {
            (input as l_2).let { A_2.a(e_2.i(durationMillis = 700)) }
        }
        else -> {
            (input as l_2).let { A_2.b(e_2.i(durationMillis = 700)) }
        }
    }

    companion object {
        val idSelector = TabPropertyExtractor(0)
        val firstTransition = TabPropertyExtractor(1)
        val secondTransition = TabPropertyExtractor(2)
    }
}
