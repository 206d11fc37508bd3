package app.agent

import android.util.Log
import app.assistant.AssistantPhase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/** 语音停止监听器，处理语音输入流的停止信号与状态更新。 */
class VoiceStopWatcher(internal val viewModel: AgentController) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Waits 120 ms before sampling audio state.
        delay(120L)
        // Audio counts as still running while speech is playing, synthesising or queued.
        val audioStill = viewModel.speech?.isSpeaking == true
        Log.d(
            "TorlaNo",
            "onVoiceStopped still=" + audioStill + " busy=" + viewModel.state.value.busy + " orb=" +
                viewModel.state.value.orbStatus,
        )
        // Restore Listening/Idle only if audio has stopped and the pipeline isn't busy.
        if (!audioStill && !viewModel.state.value.busy) {
            viewModel.state.update {
                // Listening if still listening, otherwise Idle.
                it.copy(orbStatus = if (viewModel.listening) AssistantPhase.Listening else AssistantPhase.Idle)
            }
        }
    }
}
