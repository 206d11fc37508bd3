/*
 * Wraps a layout node so that measuring, intrinsic size queries and alignment lookups go through a
 * replaceable LayoutPolicy applied to the wrapped child. Measuring stores the policy's result;
 * placement then puts the wrapper at the given position, or at its alignment lines' position when
 * usesLookahead is set, and ends in onPlacementComplete. The policy, the optional alignment lines
 * and the pending lookahead delegate are the state these methods share.
 */
package app.ui3

import graphics.Canvas
import graphics.Color
import graphics.newPaint
import helpers.Helpers
import layer.GraphicsLayer
import layout.AlignmentLine
import layout.LookaheadDelegate
import layout.Placeable
import node.LayoutDefinition
import platform.DebugSettings
import support.BooleanHasher

class LayoutNodeWrapper(
    node: LayoutNode,
    policy: LayoutPolicy
) : ProjectedPoint(node) {
    companion object {
        /**
         * One paint is shared by every wrapper and is used only to outline bounds when the owner's
         * debug settings ask for it.
         */
        private val highlightPaint = newPaint().apply {
            color = Color.Highlight
            strokeWidth = 1f
            style = 1
        }
    }

    /**
     * The policy used to measure and place the wrapped content.
     */
    private var layoutPolicy = policy

    /**
     * Built up front only when the node has an outer wrapper; otherwise it stays null until
     * ensureAlignmentLines creates it, and calculateAlignmentLine uses AlignmentCalculator
     * meanwhile.
     */
    private var alignmentLines: AlignmentLines? = if (node.outerWrapper != null) {
        AlignmentLinesImpl(this)
    } else null

    private var pendingLookahead: LookaheadDelegate?

    init {
        if ((policy as LayoutDefinition).definition.traits and 512 != 0) {
            BooleanHasher.checkPolicy(policy)
            throw NullPointerException()
        }
        pendingLookahead = null
    }

    override fun ensureAlignmentLines() {
        alignmentLines = alignmentLines ?: AlignmentLinesImpl(this)
    }

    override fun minIntrinsicWidth(height: Int): Int {
        // Fails while a lookahead delegate is set.
        if (pendingLookahead != null) {
            wrapped!!
            throw NullPointerException()
        }
        val policy = layoutPolicy
        // Intrinsic queries pass this wrapper and the wrapped child to the policy and return its
        // answer unchanged; the other three intrinsic methods follow the same pattern.
        return policy.minIntrinsicWidth(this, wrapped!!, height)
    }

    override fun measure(constraints: Long): Placeable {
        // Constraints are applied before the policy measures; the policy's result is then stored,
        // the pass finished, and this wrapper itself returned as the Placeable.
        applyConstraints(constraints)
        val delegate = pendingLookahead
        if (delegate != null) {
            val dirty = delegate.owner.alignmentLines!!.layoutDelegate()
            dirty.reset()
            dirty.markDirty()
            throw NullPointerException()
        } else {
            val policy = layoutPolicy
            setMeasureResult(policy.measure(this, wrapped!!, constraints))
            finishMeasure()
        }
        return this
    }

    override fun maxIntrinsicWidth(height: Int): Int {
        if (pendingLookahead != null) {
            wrapped!!
            throw NullPointerException()
        }
        val policy = layoutPolicy
        return policy.maxIntrinsicWidth(this, wrapped!!, height)
    }

    override fun minIntrinsicHeight(width: Int): Int {
        if (pendingLookahead != null) {
            wrapped!!
            throw NullPointerException()
        }
        val policy = layoutPolicy
        return policy.minIntrinsicHeight(this, wrapped!!, width)
    }

    override fun maxIntrinsicHeight(width: Int): Int {
        if (pendingLookahead != null) {
            wrapped!!
            throw NullPointerException()
        }
        val policy = layoutPolicy
        return policy.maxIntrinsicHeight(this, wrapped!!, width)
    }

    override fun getLayoutDefinition(): LayoutDefinition {
        return (layoutPolicy as LayoutDefinition).definition
    }

    override fun getAlignmentLines(): AlignmentLines? {
        return alignmentLines
    }

    /**
     * Places this wrapper, at the alignment lines' position when [usesLookahead] is set.
     */
    override fun placeWithLayer(
        position: Long,
        zIndex: Float,
        layer: GraphicsLayer?
    ) {
        if (usesLookahead) {
            val pos = getAlignmentLines()!!.position
            placeAt(pos, zIndex, null, layer)
        } else {
            placeAt(position, zIndex, null, layer)
        }
        onPlacementComplete()
    }

    /**
     * Places this wrapper, at the alignment lines' position when [usesLookahead] is set.
     */
    override fun placeWithFunction(
        position: Long,
        zIndex: Float,
        function: Function1<Any, Unit>?
    ) {
        if (usesLookahead) {
            val pos = getAlignmentLines()!!.position
            placeAt(pos, zIndex, function, null)
        } else {
            placeAt(position, zIndex, function, null)
        }
        onPlacementComplete()
    }

    override fun calculateAlignmentLine(alignmentLine: AlignmentLine): Int {
        val lines = alignmentLines
        return if (lines != null) {
            // With alignment lines present, a line they hold no value for yields Int.MIN_VALUE; an
            // empty lineValues map gives Int.MIN_VALUE for every line.
            lines.lineValues[alignmentLine] ?: Int.MIN_VALUE
        } else {
            AlignmentCalculator.calculate(this, alignmentLine)
        }
    }

    fun onPlacementComplete() {
        // A detached wrapper skips all bookkeeping; otherwise the layout pass is updated, the node
        // marked placed, and the wrapped child's usesLookahead cleared so its next placement uses
        // the given position unless the flag is set again.
        if (!isDetached) {
            updateLayoutPass()
            if (pendingLookahead != null) {
                alignmentLines!!
                throw NullPointerException()
            }
            layoutDelegate().markPlaced()
            wrapped!!.usesLookahead = false
        }
    }

    override fun draw(canvas: Canvas, graphicsLayer: GraphicsLayer?) {
        wrapped!!.drawContent(canvas, graphicsLayer)
        // Content is drawn first so the bounds highlight lands on top of it.
        if ((requireOwner(layoutNode) as DebugSettings).showLayoutBounds) {
            drawHighlight(canvas, highlightPaint)
        }
    }

    /**
     * Set the policy to be used by the wrapper for measuring and laying out its content.
     */
    fun setLayoutPolicy(policy: LayoutPolicy) {
        // An equal policy leaves the lookahead delegate as it is; a new policy with trait bit 512
        // set reuses the current delegate or creates one, and any other new policy drops it. The
        // policy is assigned in every case.
        if (policy != layoutPolicy) {
            if ((policy as LayoutDefinition).definition.traits and 512 != 0) {
                Helpers.assertNull(policy)
                var delegate = pendingLookahead
                if (delegate != null) {
                    Helpers.assertNull(policy)
                } else {
                    Helpers.assertNull(policy)
                    delegate = LookaheadDelegate(this)
                }
                pendingLookahead = delegate
            } else {
                pendingLookahead = null
            }
        }
        layoutPolicy = policy
    }
}
