/*
 * Observer that does one of two jobs chosen by kind, with target and owner cast to match that job.
 * Kind 0 reacts to resume events, either clearing a one-shot suppress flag or raising a resume
 * counter. Any other kind wires the back dispatcher to the activity when it is created. A target
 * or owner of the wrong type for the kind throws ClassCastException.
 */
package app.hotspot.ui

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ResumeBackObserver(
    val target: Any,
    val kind: Int,
    val owner: Any
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> if (event == Lifecycle.Event.ON_RESUME) {
                // A set flag swallows one resume; otherwise the resume counter goes up.
                val suppress = target as MutableState<Boolean>
                if (suppress.value) {
                    suppress.value = false
                } else {
                    // Example: counter at 3 and flag false, so a resume sets it to 4; with the
                    // flag true it stays 3.
                    val counter = owner as MutableIntState
                    counter.intValue = counter.intValue + 1
                }
            }
            else -> {
                val dispatcher = target as OnBackPressedDispatcher
                val activity = owner as ComponentActivity
                if (event == Lifecycle.Event.ON_CREATE) {
                    // Runs only on ON_CREATE, so the platform back dispatcher is bound once for
                    // each creation of the lifecycle.
                    dispatcher.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
                }
            }
        }
    }
}
