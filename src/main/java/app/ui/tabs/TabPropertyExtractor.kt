package app.ui.tabs

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.navigation.NavBackStackEntry

/**
 * Extracts a value by kind:
 * 0 = the entry's id, 1 and 2 = transitions built on a 700 tween.
 */
class TabPropertyExtractor(private val kind: Int) : (Any?) -> Any? {

    /**
     * Any kind other than 0 or 1 yields the second transition.
     */
    override fun invoke(input: Any?) = when (kind) {
        // Throws ClassCastException when input is not a NavBackStackEntry.
        0 -> (input as NavBackStackEntry).id
        1 -> {
            (input as AnimatedContentTransitionScope<*>).let { fadeIn(tween(durationMillis = 700)) }
        }
        else -> {
            (input as AnimatedContentTransitionScope<*>).let { fadeOut(tween(durationMillis = 700)) }
        }
    }

    companion object {
        val idSelector = TabPropertyExtractor(0)
        val firstTransition = TabPropertyExtractor(1)
        val secondTransition = TabPropertyExtractor(2)
    }
}
