/*
 * Starts automatic listening once the agent is idle. After a fixed 2.4 s wait it polls every 400
 * ms while auto-listen stays on. Polling stops when the agent state is not busy and
 * session.asrPrefs is false. It then hands all the shared states to startListening, unless
 * auto-listen was turned off meanwhile or listening or a press is already active.
 */
package app.voice

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job
import app.agent.AgentController
import app.agent.AgentState
import app.plugin.PluginManager
import app.speech.SpeechRecognizer
import app.audio.AudioCapture
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class AutoListenLoopJob(
    val session: PluginManager,
    val _autoListen: MutableState<Boolean>,
    val uiState: State<AgentState>,
    val listening: MutableState<Boolean>,
    val pressed: MutableState<Boolean>,
    val scope: CoroutineScope,
    val recorder: AudioCapture,
    val proc: SpeechRecognizer,
    val standby: MutableState<Boolean>,
    val hintText: MutableState<String>,
    val listenJob: MutableState<Job?>,
    val controller: AgentController,
    val interrupted: MutableState<Boolean>,
    val transcript: MutableState<String>,
    val context: Context
) {

    suspend fun run() {
        // 等界面和识别空闲后再启动自动聆听
        delay(2400)
        // If auto-listen is already off, no polling happens and the check below also skips the
        // start.
        while (_autoListen.value) {
            val uiBusy = uiState.value.busy
            // Both must be clear to stop waiting, so a busy agent or a set asrPrefs keeps the loop
            // polling every 400 ms.
            if (!uiBusy && !session.asrPrefs.value) break
            delay(400)
        }
        // Auto-listen is rechecked because the loop may have ended by its turning off. A running
        // session or a held press also skips the start.
        if (_autoListen.value && !listening.value && !pressed.value) {
            startListening(
                scope,
                listening,
                recorder,
                proc,
                standby,
                hintText,
                listenJob,
                session,
                controller,
                pressed,
                interrupted,
                transcript,
                context
            )
        }
    }
}
