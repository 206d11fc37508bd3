package app.voice

import K.d0_2
import app.agent.AgentController
import app.models.VoiceTuning
import app.speech.SpeechRecognizer
import android.util.Log
import kotlinx.coroutines.delay

class BargeInConfirmJob(
    val controller: AgentController,
    val vad: SpeechRecognizer,
    val speaking: d0_2,
    val hint: d0_2
) {

    suspend fun run() {
        // The reply or voice may stop during the wait. Both are rechecked, so a short noise never
        // cuts the reply.
        delay(VoiceTuning.bargeConfirmMs)
        // 二次确认：VAD 确认有人声 → 升级为真打断
        if (controller.isSpeaking && vad.isSpeechDetected()) {
            Log.d("VoiceAssistant", "BARGE-VAD-CONFIRM -> 真打断")
            controller.stopSpeaking()
            controller.cancelPending()
            controller.resetTurn()
            speaking.value = true
            hint.value = "在听你说"
        }
    }
}
