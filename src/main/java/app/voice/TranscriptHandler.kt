/*
 * Handles each final recognition string through a fixed chain of checks: wake word, repeated text,
 * stop phrases, plugin handling, a too-short filter, and finally adding the text to the shared
 * transcript. Which path runs depends on the shared flags listening, pressed, wakeMode,
 * autoVoiceFlag and ttsPlaying. Paths that add text usually schedule a delayed follow-up job in
 * jobHolder. jobHolder holds at most one pending job, because each new launch first cancels the
 * one before it. Every non-null result ends with overlay.resumeListening().
 */
package app.voice

import app.agent.AgentController
import app.agent.AgentState
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.audio.AudioCapture
import app.data.chat.ChatMessage
import app.data.chat.ChatRole
import emotion.Idle
import emotion.Replied
import emotion.Silent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import app.plugin.PluginManager
import app.speech.SpeechRecognizer
import java.util.regex.Pattern

/** 处理 ASR FINAL 转录：找 wake word / barge-in / 群文本积累 / flush。 */
class TranscriptHandler(
    val session: PluginManager,
    val overlay: SpeechRecognizer,
    val context: Context,
    val audioController: AgentController,
    val scope: CoroutineScope,
    agentScope: CoroutineScope,
    val wakeWord: State<String>,
    val bargeState: State<AgentState>,
    val messages: State<List<ChatMessage>>,
    val autoVoiceFlag: MutableState<Boolean>,
    val standby: MutableState<Boolean>,
    val capture: AudioCapture,
    val statusText: MutableState<String>,
    val interruptFlag: MutableState<Boolean>,
    val listening: MutableState<Boolean>,
    val listenJob: MutableState<Job?>,
    val pressed: MutableState<Boolean>,
    val transcript: MutableState<String>,
    val jobHolder: MutableState<Job?>,
    val lastText: MutableState<String?>,
    val lastTimeMillis: MutableState<Long>,
    val bargeAllowed: MutableState<Boolean>,
    val ttsPlaying: State<Boolean>,
    val bargeInPending: MutableState<Boolean>,
    val lastWakeTime: MutableState<Long>,
    val wakeMode: MutableState<Boolean>,
) : FlowCollector<String?> {

    /**
     * The order matters: a wake word takes priority over the repeat check, the repeat check over
     * stop phrases, and stop phrases over plugin handling, so a matched wake word is never
     * recorded in lastText.
     */
    suspend fun handleTranscript(result: String?) {
        val text = result ?: return
        Log.d("TorlaNo", "ASR-FINAL -> $text")
        // The stripped copy is used only for the length check further down; for example "好。"
        // becomes "好", whose length is 1, so it is dropped.
        val punctuationRegex = Pattern.compile("[。！？，,.!?;；\\s]")
        val normalized = punctuationRegex.matcher(text).replaceAll("")
        val word = findWakeWord(text, wakeWord.value)
        if (word != null) {
            // barge is true when the agent reports busy or when session.asrPrefs is set, and it
            // decides both the echo check and whether to interrupt.
            val barge = bargeState.value.busy || session.asrPrefs.value
            Log.d("TorlaNo", "WAKE-BARGE -> $word | $text")
            if (barge) {
                // If isDuplicateUtterance matches during a barge, the wake is discarded before any
                // flag or audio state changes.
                if (isDuplicateUtterance(session, audioController, bargeState, wakeWord, messages, text)) {
                    Log.d("TorlaNo", "WAKE-IGNORE echo text | $text")
                    overlay.resumeListening()
                    return
                }
            }
            if (!autoVoiceFlag.value) {
                autoVoiceFlag.value = true
                // Mode 0 is a private preferences file; apply() writes in the background, so the
                // flag persists without blocking this handler.
                context.getSharedPreferences("torlano_boot", 0).edit().putBoolean("auto_voice", true).apply()
            }
            if (standby.value) exitStandby(capture, overlay, standby, statusText)
            if (barge) {
                // Speech and the reply are cancelled before startListening, so the new turn does
                // not overlap the old answer.
                audioController.stopSpeaking()
                audioController.cancelReply()
                interruptFlag.value = false
            }
            if (!listening.value) {
                startListening(scope, listening, capture, overlay, standby, statusText, listenJob, session, audioController, pressed, interruptFlag, transcript, context)
            }
            // replace removes every occurrence of the matched word; for example "W 几点了" with word
            // W leaves "几点了".
            val rest = text.replace(word, "").trim()
            if (rest.isEmpty()) {
                // A bare wake word without a barge queues and speaks an acknowledgement; during a
                // barge it only clears the transcript.
                if (!barge) {
                    session.messageQueue.add(ChatMessage(role = ChatRole.ASSISTANT, content = "在呢"))
                    session.motionController.speak("在呢")
                    statusText.value = "在呢，随时交代"
                } else {
                    transcript.value = ""
                    statusText.value = "已打断 · 请说"
                }
            } else {
                transcript.value = rest
                jobHolder.value?.cancel()
                // The remaining text is flushed after 200 ms, and any job that was already pending
                // is cancelled first.
                jobHolder.value = scope.launch { flushTranscript(200L, scope, session, context, transcript, bargeState, jobHolder, audioController) }
            }
            overlay.resumeListening()
            return
        }
        // 2.5 秒内重复的同一句视为重复结果
        val now = System.currentTimeMillis()
        val dup = lastText.value != null && now - lastTimeMillis.value < 2500 && lastText.value == text
        // lastText and its time are updated even when the text repeats, so a phrase repeated every
        // 2 s is suppressed each time.
        lastText.value = text
        lastTimeMillis.value = now
        if (dup) { overlay.resumeListening(); return }
        if (isDuplicateUtterance(session, audioController, bargeState, wakeWord, messages, text)) { overlay.resumeListening(); return }
        val hit = STOP_PHRASES.find { text.contains(it) }
        // A stop phrase only interrupts while the agent is busy or asrPrefs is set; otherwise the
        // text continues as ordinary input.
        if (hit != null && (bargeState.value.busy || session.asrPrefs.value)) {
            Log.d("TorlaNo", "BARGE-KEYWORD -> $hit | $text")
            audioController.stopSpeaking()
            audioController.cancelReply()
            interruptFlag.value = false
            transcript.value = ""
            statusText.value = "已停止 · 聆听中"
            if (autoVoiceFlag.value && !listening.value) {
                startListening(scope, listening, capture, overlay, standby, statusText, listenJob, session, audioController, pressed, interruptFlag, transcript, context)
            }
            overlay.resumeListening()
            return
        }
        // An exception from handleUserInput becomes null, and null is treated as Idle, so the text
        // falls through to normal handling.
        val chatResult = runCatching { session.handleUserInput(text) }.getOrNull()
        when (chatResult ?: Idle) {
            is Replied -> { Log.d("TorlaNo", "HEALTH-EVENT replied=" + (chatResult as Replied).text.take(60)); overlay.resumeListening(); return }
            Silent -> { overlay.resumeListening(); return }
            Idle -> Unit
        }
        // Fewer than two characters after stripping punctuation and whitespace is treated as
        // noise.
        if (normalized.length < 2) { overlay.resumeListening(); return }
        // bargeAllowed stays true only on the paths that do not reset it below.
        bargeAllowed.value = true
        if (listening.value) {
            if (ttsPlaying.value) {
                // While TTS is playing, text is only appended and no job is scheduled.
                transcript.value = (transcript.value + " " + text).trim()
            } else {
                // && binds tighter than ||, so this reads (busy && !phoneTaskActive) || asrPrefs.
                if (bargeState.value.busy && !bargeState.value.phoneTaskActive || session.asrPrefs.value) {
                    Log.d("TorlaNo", "BARGE-VOICE while AI talking | $text")
                    val score = addressScore(text, wakeWord.value)
                    // Accepted when addressScore is positive or the text has at least 4
                    // characters; for example a 3-character text with score 0 resumes speech and
                    // is ignored.
                    if (!(score > 0 || text.length >= 4)) {
                        Log.d("TorlaNo", "BARGE-IGNORED not-addressed score=$score | " + text.take(40))
                        audioController.resumeSpeaking()
                        overlay.resumeListening()
                        bargeAllowed.value = false
                        return
                    }
                    Log.d("TorlaNo", "BARGE-ACCEPT score=$score len=${text.length}")
                    // When bargeInPending is set, audio is not stopped again here; the flag is
                    // cleared just below either way.
                    if (!bargeInPending.value) {
                        if (audioController.streaming) audioController.stopStreaming()
                        else audioController.stopSpeaking()
                        audioController.clearQueue()
                        audioController.cancelReply()
                    }
                    bargeInPending.value = false
                    bargeAllowed.value = false
                    transcript.value = (transcript.value + " " + text).trim()
                    interruptFlag.value = false
                    jobHolder.value?.cancel()
                    // A barge flushes after 300 ms, compared with 200 ms for text after a wake
                    // word.
                    jobHolder.value = scope.launch { flushTranscript(300L, scope, session, context, transcript, bargeState, jobHolder, audioController) }
                    overlay.resumeListening()
                    return
                }
                transcript.value = (transcript.value + " " + text).trim()
                interruptFlag.value = false
                jobHolder.value?.cancel()
                // Ordinary speech while listening goes through ReplyPacingWait instead of a
                // fixed-delay flush.
                jobHolder.value = scope.launch { ReplyPacingWait(transcript, pressed, bargeState, jobHolder, context, session, audioController, scope) }
            }
        } else if (pressed.value) {
            // While pressed, text is only accumulated and nothing is scheduled.
            transcript.value = (transcript.value + " " + text).trim()
        } else {
            val recentWake = System.currentTimeMillis() - lastWakeTime.value < 1500L
            // Text is taken without a wake word when wake mode is off, auto voice is on, or a wake
            // happened less than 1500 ms ago.
            if (!wakeMode.value || autoVoiceFlag.value || recentWake) {
                transcript.value = (transcript.value + " " + text).trim()
                jobHolder.value?.cancel()
                jobHolder.value = scope.launch { flushTranscript(LATER_MS, scope, session, context, transcript, bargeState, jobHolder, audioController) }
            } else {
                val hit2 = findWakeWord(text, wakeWord.value)
                if (hit2 != null) {
                    Log.d("TorlaNo", "WAKE -> $hit2 | $text")
                    val cleaned = text.replace(hit2, "").trim()
                    exitStandby(capture, overlay, standby, statusText)
                    // A wake word spoken alone sends WAKE_PROMPT as the transcript.
                    transcript.value = if (cleaned.isBlank()) WAKE_PROMPT else cleaned
                    jobHolder.value?.cancel()
                    jobHolder.value = scope.launch { ClearInputAfterDelay(statusText, transcript, bargeState, jobHolder, context, session, audioController, scope) }
                } else Log.d("TorlaNo", "wake ignored: $text")
            }
        }
        overlay.resumeListening()
    }

    /**
     * Each value the flow emits is handled before the next one arrives.
     */
    override suspend fun emit(value: String?) = handleTranscript(value)
}
