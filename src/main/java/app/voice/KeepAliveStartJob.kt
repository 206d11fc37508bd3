package app.voice

import K.d0_2
import app.agent.AgentController
import app.plugin.AppServices
import app.speech.SpeechRecognizer
import app.audio.AudioCapture
import android.content.Context
import android.content.Intent
import com.torlano.app.platform.android.MicKeepAliveService

class KeepAliveStartJob(
    val recorder: AudioCapture,
    val proc: SpeechRecognizer,
    val session: AppServices,
    val controller: AgentController,
    val listening: d0_2,
    val autoListen: d0_2,
    val transcript: d0_2,
    val inputText: d0_2,
    val appContext: Context,
    val status: d0_2
) {

    suspend fun run() {
        kotlinx.coroutines.delay(300)
        // 先停掉手动聆听，再切换到自动聆听
        if (readPending(listening)) { listening.value = false; recorder.stop(); proc.stop() }
        val store = session.getAiService()
        val p = store.settings()
        autoListen.value = true
        session.callStore.m(null, true)
        // Old transcript and input are cleared so they never carry into the new session.
        resetState(transcript)
        inputText.value = ""
        val vadK = p.asrModel
        proc.start(vadK)
        recorder.start()
        // If the foreground service fails to start, listening goes on anyway.
        runCatching {
            appContext.startForegroundService(
                Intent(appContext, MicKeepAliveService::class.java)
            )
        }
        controller.resetTurn()
        status.value = "自动聆听中 · 说话即回答"
    }
}
