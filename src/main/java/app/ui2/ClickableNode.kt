/*
 * Makes a node clickable by turning pointer, hover, key and accessibility input into press and
 * hover interactions and click calls. Pointer events first record the centre of the bounds, then
 * update hover state and are passed to a lazily created PointerInputHandler that emits presses.
 * Enter, numpad Enter and D-pad centre keys emit a press, then a release followed by onClick. An
 * indication node is subscribed to the interaction source either on attach or, when the caller
 * gave no source, on the first pointer, key or enter event. update() compares each new argument
 * with the stored one and redoes only the work that changed.
 */
package app.ui2

import android.view.KeyEvent
import focus.FocusEventNode
import focus.Interaction
import geometry.packOffset
import interaction.HoverInteraction
import interaction.InteractionSource
import interaction.PressInteraction
import key.KeyId
import key.KeyInputNode
import key.keyEventActionType
import key.keyOf
import keycode.toKeyId
import kotlinx.coroutines.launch
import node.DelegatableNode
import node.ModifierNodeBase
import node.NodeKind
import node.PointerInputNode
import node.ScopedNode
import node.SemanticsNode
import pointer.PointerEvent
import pointer.PointerEventPass
import pointer.PointerInputHandler
import pointer.matches
import semantics.Role
import semantics.SemanticsAction
import semantics.SemanticsActions
import semantics.SemanticsHook
import semantics.SemanticsKeys
import semantics.SemanticsSetters
import util.containsFlag

/**
 * The constructor values stay mutable so that update() can swap them in place without rebuilding
 * the node.
 */
internal open class ClickableNode(
    private var interactions: InteractionSource?,
    private var indication: IndicationInstance?,
    private var enabled: Boolean,
    private var label: String?,
    private var role: Role?,
    private var onClick: () -> Unit,
) : ModifierNodeBase(),
    PointerInputNode,
    KeyInputNode,
    FocusEventNode,
    SemanticsNode,
    ScopedNode {

    /**
     * pressNode and hoverNode are delegated only while the node is enabled.
     */
    private val pressNode = PressNode()
    private val hoverNode = HoverNode(interactions)
    /**
     * Holds one press per key that is currently held, so the matching release or cancel can refer
     * to the same PressInteraction.
     */
    private val pressedKeys: MutableMap<KeyId, PressInteraction> = linkedMapOf()

    /**
     * These hold the interactions last emitted, so that a matching Exit, Release or Cancel can be
     * emitted for them later.
     */
    private var hoverItem: HoverInteraction? = null
    private var pressItem: PressInteraction? = null

    private var pressOffset = 0L
    /**
     * This is the source the caller supplied. interactions may instead hold a source created in
     * ensureSubscribed, so the two are kept apart.
     */
    private var previousSource: InteractionSource? = interactions
    private var subscription: DelegatableNode? = null
    /**
     * This is true when an indication exists but the caller gave no source, which means
     * subscribing waits until the first input.
     */
    private var sourceMissing: Boolean = previousSource == null && indication != null
    private var pointerHandler: PointerInputHandler? = null
    private val noContext = NO_CONTEXT

    override val isMeasured: Boolean get() = false
    override val mergesDescendants: Boolean get() = true
    override val context: Any get() = noContext

    override fun onAttach() {
        // When the source is missing, subscribing is deferred to onPointerEvent, onInteraction or
        // onKeyEvent.
        if (!sourceMissing) ensureSubscribed()
        if (enabled) {
            delegate(pressNode)
            delegate(hoverNode)
        }
    }

    override fun onDetach() {
        // Cancel and exit events go out while the source is still set. A self-created source is
        // then dropped, so the next attach builds a new one.
        cancelPresses()
        if (previousSource == null) interactions = null
        val sub = subscription
        if (sub != null) undelegate(sub)
        subscription = null
    }

    override fun onPointerEvent(pointerEvent: PointerEvent, pass: PointerEventPass, bounds: Long) {
        // Bounds pack the width in the high and the height in the low 32 bits; take half of each as the centre.
        val center = (bounds shr 33 shl 32) or ((bounds shl 32 shr 33) and 0xffffffffL)
        // Worked example: a 200 by 100 bounds gives centre (100, 50), which is repacked as the
        // offset that every later press uses.
        pressOffset = packOffset((center shr 32).toInt(), (center and 0xffffffffL).toInt())
        ensureSubscribed()
        // Hover is tracked only on the Main pass. Emitting is launched in a coroutine because emit
        // suspends, and the hoverItem check stops a second enter event before an exit.
        if (enabled && pass == PointerEventPass.Main) {
            val type = pointerEvent.type
            if (matches(type, 4)) {
                coroutineScope.launch {
                    val source = interactions
                    if (source != null && hoverItem == null) {
                        val hover = HoverInteraction()
                        source.emit(hover)
                        hoverItem = hover
                    }
                }
            } else if (matches(type, 5)) {
                coroutineScope.launch {
                    val source = interactions
                    val hover = hoverItem
                    if (source != null && hover != null) {
                        source.emit(HoverInteraction.Exit(hover))
                        hoverItem = null
                    }
                }
            }
        }
        // The handler is created and delegated only once. Its callback emits a press at
        // pressOffset and stores it in pressItem so that cancelPresses can cancel it.
        if (pointerHandler == null) {
            val handler = PointerInputHandler(null, null, null) {
                val press = PressInteraction(pressOffset)
                interactions?.emit(press)
                pressItem = press
            }
            delegate(handler)
            pointerHandler = handler
        }
        pointerHandler?.onPointerEvent(pointerEvent, pass, bounds)
    }

    override fun onInteraction(interaction: Interaction) {
        // An enter interaction is one of the points where a deferred subscription is made.
        if (interaction.isEnter()) ensureSubscribed()
        if (enabled) hoverNode.onInteraction(interaction)
    }

    override fun onPreKeyEvent(event: KeyEvent): Boolean = false

    /**
     * The key code comes from the high 32 bits of keyOf(event). The branch with flag 2 starts a
     * press and the branch with flag 1 ends it and clicks. Any other event returns false.
     */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        var handled = false
        ensureSubscribed()
        if (enabled && containsFlag(keyEventActionType(event), 2) &&
            (keyOf(event) shr 32).toInt().let {
                it == KeyEvent.KEYCODE_DPAD_CENTER ||
                    it == KeyEvent.KEYCODE_ENTER ||
                    it == KeyEvent.KEYCODE_NUMPAD_ENTER
            }
        ) {
            val keyId = KeyId(toKeyId(event.keyCode))
            // Repeated events for a key that is already held fall through and return false, so
            // each hold produces only one press.
            if (!pressedKeys.containsKey(keyId)) {
                val interaction = PressInteraction(pressOffset)
                pressedKeys[KeyId(toKeyId(event.keyCode))] = interaction
                if (interactions != null) {
                    coroutineScope.launch { interactions?.emit(interaction) }
                }
                return true
            }
        } else if (enabled && containsFlag(keyEventActionType(event), 1) &&
            (keyOf(event) shr 32).toInt().let {
                it == KeyEvent.KEYCODE_DPAD_CENTER ||
                    it == KeyEvent.KEYCODE_ENTER ||
                    it == KeyEvent.KEYCODE_NUMPAD_ENTER
            }
        ) {
            // onClick runs even when no stored press matches the released key. A release event is
            // emitted only for a stored press.
            val interaction = pressedKeys.remove(KeyId(toKeyId(event.keyCode)))
            if (interaction != null && interactions != null) {
                coroutineScope.launch { interactions?.emit(PressInteraction.Release(interaction)) }
            }
            onClick()
            handled = true
        }
        return handled
    }

    /**
     * Calling this again does nothing once a subscription exists, and it also does nothing when
     * there is no indication. Otherwise it creates a source if needed and points hoverNode at it
     * before building the indication node.
     */
    private fun ensureSubscribed() {
        if (subscription != null) return
        indication?.let {
            if (interactions == null) {
                interactions = InteractionSource()
            }
            hoverNode.update(interactions)
            val node = it.create(interactions!!)
            delegate(node)
            subscription = node
        }
    }

    override fun onCancel() {
        // tryEmit is used because cancellation runs synchronously and cannot suspend.
        interactions?.let { source ->
            hoverItem?.let { source.tryEmit(HoverInteraction.Exit(it)) }
        }
        hoverItem = null
        pointerHandler?.onCancel()
    }

    /**
     * Emits a cancel for the pointer press and for each key press, plus an exit for the hover. The
     * stored state is cleared even when there is no source.
     */
    fun cancelPresses() {
        val source = interactions
        if (source != null) {
            pressItem?.let { source.tryEmit(PressInteraction.Cancel(it)) }
            hoverItem?.let { source.tryEmit(HoverInteraction.Exit(it)) }
            pressedKeys.values.forEach { source.tryEmit(PressInteraction.Cancel(it)) }
        }
        pressItem = null
        hoverItem = null
        pressedKeys.clear()
    }

    override fun addSemantics(hook: SemanticsHook) {
        role?.let { SemanticsSetters.setRole(hook, it.value) }
        // The click action is set even when the node is disabled. A disabled node is additionally
        // marked with the Disabled key.
        hook.set(SemanticsActions.OnClick, SemanticsAction(label) {
            onClick()
            true
        })
        if (enabled) {
            hoverNode.addSemantics(hook)
        } else {
            hook.set(SemanticsKeys.Disabled, Unit)
        }
        // Subclasses add their own semantics last through this hook.
        addSemanticsHook(hook)
    }

    open fun addSemanticsHook(hook: SemanticsHook) {
    }

    fun update(
        interactionSource: InteractionSource?,
        indication: IndicationInstance?,
        enabled: Boolean,
        label: String?,
        role: Role?,
        onClick: () -> Unit,
    ) {
        var invalidate = false
        if (previousSource != interactionSource) {
            // Presses are cancelled on the old source before it is replaced, so that none of them
            // is left open there.
            cancelPresses()
            previousSource = interactionSource
            interactions = interactionSource
            invalidate = true
        }
        if (this.indication != indication) {
            this.indication = indication
            invalidate = true
        }
        if (enabled != this.enabled) {
            if (enabled) {
                delegate(pressNode)
                delegate(hoverNode)
            } else {
                // Presses are cancelled after the delegates are removed, so no new input can start
                // a press during the switch.
                undelegate(pressNode)
                undelegate(hoverNode)
                cancelPresses()
            }
            NodeKind.invalidate(this)
            this.enabled = enabled
        }
        if (this.label != label) {
            this.label = label
            NodeKind.invalidate(this)
        }
        if (this.role != role) {
            this.role = role
            NodeKind.invalidate(this)
        }
        this.onClick = onClick
        // Worked example: if the source goes from null to a real one while an indication is set,
        // newMissing becomes false. With no subscription yet, a resubscribe is forced.
        val newMissing = previousSource == null && this.indication != null
        if (sourceMissing != newMissing) {
            sourceMissing = newMissing
            if (!sourceMissing && subscription == null) invalidate = true
        }
        if (invalidate) {
            // When the source is still missing and nothing is subscribed yet, the node stays lazy
            // instead of subscribing here.
            if (subscription != null || !sourceMissing) {
                subscription?.let { undelegate(it) }
                subscription = null
                ensureSubscribed()
            }
        }
        // hoverNode is always pointed at the current source, even when nothing else changed.
        hoverNode.update(interactions)
    }

    companion object {
        private val NO_CONTEXT = IntrinsicMeasurable(2)
    }
}
