/*
 * Routes every final speech-recognition result from the recognizer into one TranscriptHandler,
 * which is built once from all of the caller's shared state holders. The caller keeps the same
 * MutableState objects, so whatever the handler writes, such as status text, transcript, listening
 * flags and the pending job, is visible to the caller. The handler's constructor takes session
 * before overlay, so those two arguments are swapped relative to this function's parameter list.
 */
package app.voice

import app.agent.AgentController
import app.agent.AgentState
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.audio.AudioCapture
import app.data.chat.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import app.plugin.PluginManager
import app.speech.SpeechRecognizer

/** 把最终识别结果交给 TranscriptHandler；该收集不会正常结束。 */
suspend fun SessionCollector(
    overlay: SpeechRecognizer,
    session: PluginManager,
    context: Context,
    audioController: AgentController,
    scope: CoroutineScope,
    agentScope: CoroutineScope,
    wakeWord: State<String>,
    bargeState: State<AgentState>,
    messages: State<List<ChatMessage>>,
    autoVoiceFlag: MutableState<Boolean>,
    standby: MutableState<Boolean>,
    capture: AudioCapture,
    statusText: MutableState<String>,
    interruptFlag: MutableState<Boolean>,
    listening: MutableState<Boolean>,
    listenJob: MutableState<Job?>,
    pressed: MutableState<Boolean>,
    transcript: MutableState<String>,
    jobHolder: MutableState<Job?>,
    lastText: MutableState<String?>,
    lastTimeMillis: MutableState<Long>,
    bargeAllowed: MutableState<Boolean>,
    ttsPlaying: State<Boolean>,
    bargeInPending: MutableState<Boolean>,
    lastWakeTime: MutableState<Long>,
    wakeMode: MutableState<Boolean>,
) {
    // Flow collection runs emit, and so handleTranscript, for one value at a time, so a slow
    // handler call delays the next result.
    overlay.finalResults().collect(TranscriptHandler(
        session, overlay, context, audioController, scope, agentScope,
        wakeWord, bargeState, messages, autoVoiceFlag, standby, capture,
        statusText, interruptFlag, listening, listenJob, pressed,
        transcript, jobHolder, lastText, lastTimeMillis, bargeAllowed,
        ttsPlaying, bargeInPending, lastWakeTime, wakeMode,
    ))
}
