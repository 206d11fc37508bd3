/*
 * Adapts its captured audio source, engine, host, state cells and controller to the
 * disposable-effect callback shape. Each call builds a new SessionCleaner from those objects plus
 * the effect scope, and returns it as the effect's result. The cells are untyped and are passed
 * through without being read.
 */
package app.voice

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import app.agent.AgentController
import app.audio.AudioCapture
import app.plugin.PluginManager
import app.speech.EngineState

class DisposableEffectBlock(
    val audioSource: AudioCapture,
    val engine: EngineState,
    val assistantHost: PluginManager,
    val stateCell: MutableState<Any?>,
    val levelCell: MutableState<Any?>,
    val toggleCell: MutableState<Any?>,
    val textCell: MutableState<Any?>,
    val flagCell: MutableState<Any?>,
    val timerCell: MutableState<Any?>,
    val labelCell: MutableState<Any?>,
    val controller: AgentController
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
        return SessionCleaner(audioSource, engine, assistantHost, disposableEffectScope, stateCell, levelCell, toggleCell, textCell, flagCell, timerCell, labelCell, controller)
    }
}
