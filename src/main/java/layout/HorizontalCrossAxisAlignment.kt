/*
 * Wraps a HorizontalAlignment as a SpacerComposable, delegating align together with the layout
 * direction, and compares instances by the wrapped alignment.
 */
package layout

import alignment.HorizontalAlignment
import unit.LayoutDirection

class HorizontalCrossAxisAlignment(
    val horizontal: HorizontalAlignment
) : SpacerComposable() {

    override fun align(
        size: Int,
        layoutDirection: LayoutDirection
    ): Int {
        return horizontal.align(size, layoutDirection)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HorizontalCrossAxisAlignment) return false
        if (horizontal != other.horizontal) return false
        return true
    }

    /**
     * The hash comes from horizontal.bias alone rather than from the alignment's own hashCode.
     */
    override fun hashCode(): Int {
        return horizontal.bias.hashCode()
    }

    override fun toString(): String {
        return "HorizontalCrossAxisAlignment(horizontal=$horizontal)"
    }
}
