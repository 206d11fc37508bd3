package app.hotspot.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Undo action for an earlier registration. Kind 0 removes a lifecycle observer from its owner (the
 * shell's resume counter, FlowLambda kind 2). The other kinds of DisposableAction.java are the
 * onDispose bodies of library effects, which the libraries run themselves.
 */
class DisposableAction(private val target: Any, private val kind: Int, private val argument: Any) : DisposableEffectResult {
    override fun dispose() {
        if (kind == 0) {
            (target as LifecycleOwner).lifecycle.removeObserver(argument as LifecycleObserver)
        }
    }
}
