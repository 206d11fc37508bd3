/*
 * Takes one audio level per call and detects the user talking over the agent. While the agent is
 * busy without a phone task, or the asrPrefs flag is set, and no music plays, it runs a state
 * machine kept in shared Ref cells. That machine primes a reference level, averages it over eight
 * calls, then compares each new level against thresholds built on that reference. A sudden burst
 * launches an InterruptJob. Two consecutive loud frames instead soft-pause speech and launch a
 * BargeInConfirmJob. Leaving that condition resets every cell.
 */
package app.voice

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.agent.AgentController
import app.agent.AgentState
import app.agent.SoftInterruptGrace
import app.audio.MusicPlayer
import app.audio.SpeechController
import app.audio.TtsControlTask
import app.models.VoiceTuning
import app.plugin.PluginManager
import app.speech.EngineState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.FloatRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.LongRef

class BargeInDetector(
    val host: PluginManager,
    val controller: AgentController,
    val armed: BooleanRef,
    val armedCount: IntRef,
    val bargeFired: BooleanRef,
    val gainCount: IntRef,
    val primed: BooleanRef,
    val refLevel: FloatRef,
    val lastCoughTime: LongRef,
    val scope: CoroutineScope,
    val listeningState: State<AgentState>,
    val statusText: MutableState<String>,
    val session: EngineState,
    val bargeInPending: MutableState<Boolean>
) : (Float) -> Unit {
    override fun invoke(max: Float) {
        // When this flag is true the level is not mirrored into levelState, but detection runs
        // whatever the agent's busy state.
        val ref: Boolean = host.asrPrefs.value as Boolean
        if (!ref) {
            host.levelState.value = max
        }
        // Any failure while reading the player, including a failed cast, counts as music off.
        val musicOn: Boolean = runCatching {
            (host.continuous.value as MusicPlayer).playing.value
        }.getOrDefault(false)
        val value: AgentState = listeningState.value
        // Precedence: (busy and no phone task) or the flag; in both cases music must be off.
        if ((value.busy && !value.phoneTaskActive || ref) && !musicOn) {
            if (!armed.element) {
                // Calibrate the reference level over the first frames
                if (!primed.element) {
                    // Priming seeds the reference from the current level and clears the counters,
                    // so counts from an earlier session never carry over.
                    refLevel.element = max
                    armedCount.element = 0
                    bargeFired.element = false
                    gainCount.element = 0
                    primed.element = true
                }
                val n: Int = ++armedCount.element
                // Averaging example: ref 0.2 and level 0.4 give 0.25. On the eighth call the
                // detector arms and starts comparing.
                refLevel.element = max * 0.25f + refLevel.element * 0.75f
                if (n >= 8) {
                    armed.element = true
                    Log.d("TorlaNo", "GAIN armed ref=" + String.format("%.3f", refLevel.element))
                }
            } else if (!bargeFired.element) {
                // Inside the controller's grace window, loud frames are ignored, the run count is
                // cleared and the reference is left unchanged.
                if (System.currentTimeMillis() < controller.graceUntil) {
                    gainCount.element = 0
                } else {
                    val prevRef: Float = refLevel.element
                    // The reference keeps adapting by 8% per frame while armed, but both tests
                    // compare against prevRef, its value before this frame.
                    refLevel.element = 0.08f * max + 0.92f * prevRef
                    val now: Long = System.currentTimeMillis()
                    // The burst threshold is the largest of 1.65×ref, ref+0.16 and 0.28: ref 0.1
                    // gives 0.28, and ref 0.3 gives 0.495. One frame is enough, but lastCoughTime
                    // allows at most one burst per 8 seconds.
                    if (max > maxOf(1.65f * prevRef, maxOf(0.16f + prevRef, 0.28f)) && now - lastCoughTime.element > 8000L) {
                        lastCoughTime.element = now
                        // bargeFired stops further detection until the gated condition lapses and
                        // the else branch below resets it.
                        bargeFired.element = true
                        Log.d("TorlaNo", "COUGH-BURST v=" + String.format("%.3f", max) + " ref=" + String.format("%.3f", prevRef))
                        scope.launch {
                            InterruptJob(controller, host, statusText).run()
                        }
                    } else {
                        val tuning: VoiceTuning = VoiceTuning
                        // Same largest-of-three shape as the burst test, but using VoiceTuning's
                        // multiplier, offset and floor. A frame at or below it breaks the run.
                        val thr: Float = maxOf(tuning.bargeMul * prevRef, maxOf(tuning.bargeAdd + prevRef, tuning.bargeFloor))
                        if (max > thr) {
                            // Two loud frames in a row count as a barge-in
                            if (++gainCount.element >= 2) {
                                bargeFired.element = true
                                Log.d("TorlaNo", "GAIN-BARGE v=" + String.format("%.3f", max) + " ref=" + String.format("%.3f", prevRef) + " thr=" + String.format("%.3f", thr))
                                // If there is no speech controller, or it is not speaking,
                                // fallbackInterrupt is used instead of a soft pause.
                                val tts: SpeechController? = controller.speech
                                run {
                                    if (tts != null) {
                                        if (!controller.softInterrupted) {
                                            if (!tts.isSpeaking) {
                                                controller.fallbackInterrupt()
                                                return@run
                                            }
                                            // The flag is set before pausing, so a later barge-in
                                            // while it is still set skips straight to the confirm
                                            // job.
                                            controller.softInterrupted = true
                                            // Because active is set before posting, a repeat pass
                                            // that finds it already true posts no second control
                                            // task to the engine's handler.
                                            if (!tts.active) {
                                                tts.active = true
                                                val engine = tts.engine
                                                engine.handler.post(TtsControlTask(engine, 2))
                                            }
                                            Log.d("TorlaNo", "SOFT-INTERRUPT pause grace=2000ms")
                                            // The previous grace job is cancelled so only one
                                            // SoftInterruptGrace runs at a time.
                                            controller.graceJob?.cancel()
                                            controller.graceJob = controller.scope.launch {
                                                SoftInterruptGrace(controller).invoke()
                                            }
                                        }
                                        Log.d("TorlaNo", "GAIN-BARGE -> soft pause (grace) ")
                                        // The confirm job is launched whenever a speech controller
                                        // exists, including when a soft interrupt was already in
                                        // progress.
                                        scope.launch {
                                            BargeInConfirmJob(controller, session, bargeInPending, statusText).run()
                                        }
                                    } else {
                                        controller.fallbackInterrupt()
                                    }
                                }
                                // This runs after every path through the run block, including both
                                // fallback paths, and then the status text is replaced.
                                controller.finishInterrupt()
                                statusText.value = "已打断 · 请说"
                            }
                        } else {
                            gainCount.element = 0
                        }
                    }
                }
            }
        } else {
            // Disarming and clearing primed means the next busy period recalibrates from scratch
            // over eight frames.
            armed.element = false
            armedCount.element = 0
            bargeFired.element = false
            gainCount.element = 0
            primed.element = false
        }
    }
}
