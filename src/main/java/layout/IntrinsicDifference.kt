package layout

import unit.Constraints
import unit.LayoutDirection

/**
 * 两个 [IntrinsicMeasurable] 逐项求差。
 *
 * 差为负时钳制为 0。
 */
class IntrinsicDifference(
    val first: IntrinsicMeasurable,
    val second: IntrinsicMeasurable
) : IntrinsicMeasurable {
    override fun minWidth(constraints: Constraints, layoutDirection: LayoutDirection): Int {
        // For example, first 120 and second 150 gives -30, which is clamped to 0. Swapped, the
        // result is 30.
        val d = first.minWidth(constraints, layoutDirection) - second.minWidth(constraints, layoutDirection)
        return if (d < 0) 0 else d
    }

    override fun minHeight(constraints: Constraints): Int {
        val d = first.minHeight(constraints) - second.minHeight(constraints)
        return if (d < 0) 0 else d
    }

    override fun maxWidth(constraints: Constraints, layoutDirection: LayoutDirection): Int {
        val d = first.maxWidth(constraints, layoutDirection) - second.maxWidth(constraints, layoutDirection)
        return if (d < 0) 0 else d
    }

    /**
     * All four measures clamp the same way, so the result is never negative.
     */
    override fun maxHeight(constraints: Constraints): Int {
        val d = first.maxHeight(constraints) - second.maxHeight(constraints)
        return if (d < 0) 0 else d
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IntrinsicDifference) return false
        if (other.first != first || other.second != second) return false
        return true
    }

    /**
     * The hash depends on order, matching equals, which treats (a - b) and (b - a) as different.
     */
    override fun hashCode(): Int = first.hashCode() * 31 + second.hashCode()

    override fun toString(): String = "($first - $second)"
}
