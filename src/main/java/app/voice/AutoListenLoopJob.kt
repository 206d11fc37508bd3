package app.voice

import K.Z0_2
import K.d0_2
import app.agent.AgentController
import app.agent.AgentState
import app.plugin.AppServices
import app.speech.SpeechRecognizer
import app.audio.AudioCapture
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

class AutoListenLoopJob(
    val session: AppServices,
    val _autoListen: d0_2,
    val uiState: Z0_2,
    val busy: d0_2,
    val pending: d0_2,
    val scope: CoroutineScope,
    val recorder: AudioCapture,
    val proc: SpeechRecognizer,
    val inputText: d0_2,
    val transcript: d0_2,
    val replyText: d0_2,
    val controller: AgentController,
    val hint: d0_2,
    val status: d0_2,
    val context: Context
) {

    suspend fun run() {
        // 等界面和识别空闲后再启动自动聆听
        delay(2400)
        // Polls every 400 ms. The loop ends when auto-listen turns off, or when the UI is idle and
        // the ASR preference is false.
        while (readAutoListen(_autoListen)) {
            val uiBusy = (uiState.value as AgentState).busy
            if (!uiBusy && !(session.asrPrefs.value as Boolean)) break
            delay(400)
        }
        // Auto-listen is rechecked because the loop may have ended by its turning off. Muted or
        // pending input also skips the start.
        if (_autoListen.value as Boolean && !readMuted(busy) && !readPending(pending)) {
            start(
                scope,
                busy,
                recorder,
                proc,
                inputText,
                transcript,
                replyText,
                session,
                controller,
                pending,
                hint,
                status,
                context
            )
        }
    }
}
