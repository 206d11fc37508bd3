/*
 * Always aligns with Alignments.defaultVertical, which is fixed at construction and cannot be set.
 * The layoutDirection parameter is accepted but never passed to vertical.align.
 */
package layout

import alignment.Alignments
import alignment.VerticalAlignment
import unit.LayoutDirection

/**
 * 交叉轴上的垂直对齐，与 [HorizontalCrossAxisAlignment] 同为 [SpacerComposable] 的子类。
 */
class VerticalCrossAxisAlignment : SpacerComposable() {
    val vertical: VerticalAlignment = Alignments.defaultVertical

    override fun align(
        size: Int,
        layoutDirection: LayoutDirection
    ): Int {
        return vertical.align(size)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VerticalCrossAxisAlignment) return false
        if (vertical != other.vertical) return false
        return true
    }

    /**
     * The hash comes from vertical.bias alone rather than from the alignment's own hashCode.
     */
    override fun hashCode(): Int {
        return vertical.bias.hashCode()
    }

    override fun toString(): String {
        return "VerticalCrossAxisAlignment(vertical=$vertical)"
    }
}
