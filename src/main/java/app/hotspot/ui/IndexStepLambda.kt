package app.hotspot.ui

import androidx.compose.runtime.MutableIntState

/**
 * Kind 0 jumps to the captured index. Any other kind steps back to the captured index minus one.
 */
class IndexStepLambda(private val index: Int, private val kind: Int, private val count: MutableIntState) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> count.intValue = index
            // Stepping back is skipped at 0, so a captured index of 0 leaves the state unchanged
            // and this call never sets a negative index.
            else -> if (index > 0) count.intValue = index - 1
        }
    }
}
