/*
 * Confirms a tentative barge-in after VoiceTuning.bargeConfirmMs. Only if the agent is still
 * speaking and voice activity is detected does it stop speech, drop pending work, reset the turn,
 * flag bargeInPending and show a listening hint. Otherwise it changes nothing.
 */
package app.voice

import androidx.compose.runtime.MutableState
import app.agent.AgentController
import app.models.VoiceTuning
import app.speech.SpeechRecognizer
import android.util.Log
import kotlinx.coroutines.delay

class BargeInConfirmJob(
    val controller: AgentController,
    val vad: SpeechRecognizer,
    val bargeInPending: MutableState<Boolean>,
    val hint: MutableState<String>
) {

    suspend fun run() {
        delay(VoiceTuning.bargeConfirmMs)
        // 二次确认：VAD 确认有人声 → 升级为真打断
        if (controller.isSpeaking && vad.isSpeechDetected()) {
            Log.d("VoiceAssistant", "BARGE-VAD-CONFIRM -> 真打断")
            controller.stopSpeaking()
            controller.cancelPending()
            controller.resetTurn()
            bargeInPending.value = true
            hint.value = "在听你说"
        }
    }
}
