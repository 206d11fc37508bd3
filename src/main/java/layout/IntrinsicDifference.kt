/*
 * Every side is recomputed from both operands on each call, with nothing cached, so the result
 * follows changes in either inset. Equality and hashing depend on the order of operands.
 */
package layout

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * 两个 [WindowInsets] 逐项求差。
 *
 * 差为负时钳制为 0。
 */
class IntrinsicDifference(
    val first: WindowInsets,
    val second: WindowInsets
) : WindowInsets {
    override fun getLeft(density: Density, layoutDirection: LayoutDirection): Int {
        // With 24 on first and 40 on second, the difference is -16, which returns 0; swapped, it
        // gives 16.
        val d = first.getLeft(density, layoutDirection) - second.getLeft(density, layoutDirection)
        return if (d < 0) 0 else d
    }

    override fun getTop(density: Density): Int {
        val d = first.getTop(density) - second.getTop(density)
        return if (d < 0) 0 else d
    }

    override fun getRight(density: Density, layoutDirection: LayoutDirection): Int {
        val d = first.getRight(density, layoutDirection) - second.getRight(density, layoutDirection)
        return if (d < 0) 0 else d
    }

    override fun getBottom(density: Density): Int {
        val d = first.getBottom(density) - second.getBottom(density)
        return if (d < 0) 0 else d
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntrinsicDifference) return false
        if (other.first != first || other.second != second) return false
        return true
    }

    /**
     * The hash is order-sensitive, matching equals, which treats (a, b) and (b, a) as different.
     */
    override fun hashCode(): Int = first.hashCode() * 31 + second.hashCode()

    override fun toString(): String = "($first - $second)"
}
