/*
 * Runs the voice assistant screen. It ties an agent controller, a speech recognizer and an audio
 * level capture into one listening loop. Level frames from AudioCapture feed barge-in detection
 * and the voice-timing locals. Recognizer partials can wake the screen from standby, and final
 * results go through SessionCollector into the pending transcript. submitInput sends that
 * transcript once the agent is no longer busy. The top-level session functions (startListening →
 * wakeUp, endSession, enterStandby, startContinuousLoop) take the screen's own state cells, so the
 * composable and its helpers read and write one shared copy of each. The text heuristics below
 * them decide whether heard speech is a wake word, addressed to the assistant, unfinished, or an
 * echo of the assistant's own voice.
 */
package app.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.torlano.app.platform.android.MicKeepAliveService
import app.agent.AgentController
import app.agent.AgentState
import app.data.chat.ChatMessage
import app.data.chat.ChatRole
import app.speech.SpeechEngine
import app.speech.SpeechRecognizer
import app.audio.AudioCapture
import app.avatar.LiveAvatar
import app.companion.CompanionOrb
import app.companion.EnergyCompanion
import app.plugin.PluginManager
import app.assistant.AssistantPhase
import app.theme.ThemeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.jvm.internal.Ref

/**
 * An utterance containing any of these phrases is exempt from the two lastSpokenText comparisons
 * in isDuplicateUtterance, so it is not discarded as echo even when the assistant just said the
 * same words. The later comparison against recent assistant messages still applies to it.
 */
val STOP_PHRASES = listOf("闭嘴", "不要说了", "别说了", "停止", "停下")

@Volatile
var micActiveFlag: Boolean = false

/**
 * Holds all session state in remembered cells and starts the long-running effects once per
 * composition lifetime. It then draws the header, the companion area, the auto-voice switch and
 * the push-to-talk button. Effects keyed on the recognizer restart whenever container.recognizer
 * yields a new instance.
 */
@Composable
fun VoiceScreen(container: PluginManager) {
    val controller = container.controller
    val agentStateState = controller.state.collectAsState()
    val agentState by agentStateState
    // The companion-skin switch: on, the active skin's artwork replaces the orb.
    val useDefaultSkin by container.settings.enabled.collectAsState()
    val defaultSkinAllowed by container.defaultSkinAllowed.collectAsState()
    val companionVisible by container.companionVisible.collectAsState()
    val avatarEnabled by container.avatarEnabled.collectAsState()
    val avatarModel by container.avatarModel.collectAsState()
    val avatarParams by container.avatarParams.collectAsState()
    val voiceLevel by container.voiceLevel.collectAsState()
    // Keyed on avatarModel, so choosing a different model resets the failure flag and the new
    // model gets its own attempt to load.
    var avatarFailed by remember(avatarModel) { mutableStateOf(false) }
    val companionStyle by container.settings.style.collectAsState()
    container.displayMode.collectAsState()
    val skinId by container.settings.activeSkin.collectAsState()
    // Built-in skins (and the default skin when allowed) use the bundled energy artwork
    val builtInSkin = skinId.isBlank() || skinId == "skin_orb" || skinId == "skin_armor" ||
            (useDefaultSkin && defaultSkinAllowed)
    val messagesState = container.chat.store.messages.collectAsState()
    val messages by messagesState
    // The last heard text; continuous listening clears it when it starts.
    val lastTranscript = remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Each cell is kept both as a State object and as a delegated var. The top-level functions
    // receive the State object, the composable uses the var, and both go through the same cell, so
    // a write on either side is seen by the other.
    val pressedState = remember { mutableStateOf(false) }
    var pressed by pressedState
    val sessionActiveState = remember { mutableStateOf(false) }
    var sessionActive by sessionActiveState
    val hintTextState = remember { mutableStateOf("") }
    var hintText by hintTextState
    val pendingTextState = remember { mutableStateOf("") }
    var pendingText by pendingTextState
    val retryJobState = remember { mutableStateOf<Job?>(null) }
    var retryJob by retryJobState
    val listenJobState = remember { mutableStateOf<Job?>(null) }
    var listenJob by listenJobState
    var followUp by remember { mutableStateOf(false) }
    var speechDetected by remember { mutableStateOf(false) }
    // Holds the action that waits for the permission result. The launcher callback runs it only
    // when permission is granted.
    val pendingMicActionState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingMicAction by pendingMicActionState
    var pressJob by remember { mutableStateOf<Job?>(null) }
    var pressHandled by remember { mutableStateOf(false) }
    var pressStartedAt by remember { mutableStateOf(0L) }
    var manualCapture by remember { mutableStateOf(false) }
    var standbyJob by remember { mutableStateOf<Job?>(null) }
    var lastPartialAt by remember { mutableStateOf(0L) }
    var lastTtsEndAt by remember { mutableStateOf(0L) }
    val standbyState = remember { mutableStateOf(false) }
    var standby by standbyState
    var autoStarted by remember { mutableStateOf(false) }
    val wakeWordState = container.wakeWord.collectAsState()
    val wakeWord by wakeWordState
    // Auto voice starts out on, so the boot effect below runs on first composition. The toggle and
    // the boot task may switch it off later.
    val autoVoiceState = remember { mutableStateOf(true) }
    var autoVoice by autoVoiceState
    var recognizing by remember { mutableStateOf(false) }
    var lastError by remember { mutableStateOf<String?>(null) }
    var debugVisible by remember { mutableStateOf(false) }
    // Wake-word mode (boot preference boot_wake_mode): with auto voice off, standby listens for
    // the wake word.
    val wakeMode = remember { mutableStateOf(false) }
    val muted = remember { mutableStateOf(false) }
    // The assistant was talked over in this session; each new session clears it.
    val interrupted = remember { mutableStateOf(false) }
    // The first voice frame after a hint appears clears the hint; reset whenever a new hint shows.
    val wakeHandled = remember { mutableStateOf(false) }
    val flushJob = remember { mutableStateOf<Job?>(null) }
    val lastText = remember { mutableStateOf<String?>(null) }
    val lastTimeMillis = remember { mutableStateOf(0L) }
    val bargeAllowed = remember { mutableStateOf(false) }
    val bargeInPending = remember { mutableStateOf(false) }
    val lastWakeTime = remember { mutableStateOf(0L) }
    val asrError = remember { mutableStateOf<String?>(null) }
    val ttsPlaying = container.ttsSpeaking.collectAsState()

    // The pending action is cleared whether or not permission was granted, so a later grant cannot
    // replay a stale request.
    val micPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingMicAction?.invoke() else hintText = "需要麦克风权限"
        pendingMicAction = null
    }
    val context = LocalContext.current
    // Read during composition. The effects keyed on recognizer restart their collectors when a
    // different recognizer instance appears here.
    val recognizer = container.recognizer.value

    // These are plain locals rather than remembered state. The AudioCapture below is built once by
    // remember, so its callback keeps reading and writing the copies captured on the first
    // composition. The interrupt and wake flags are remembered cells, which sessions reset.
    var peakLevel = 0f
    var voiceStartedAt = 0L
    var voiceStarted = false
    var lastVoiceAt = 0L
    var levelJob: Job? = null

    // Barge-in while the reply is spoken: calibration and firing state kept between level frames.
    val bargeIn = remember {
        // Built once by remember. The state cells passed in (agent state, hint, bargeInPending)
        // are the same cells the rest of the screen and SessionCollector use, so what the detector
        // does is visible to them.
        BargeInDetector(
            container, controller, Ref.BooleanRef(), Ref.IntRef(), Ref.BooleanRef(), Ref.IntRef(), Ref.BooleanRef(),
            Ref.FloatRef(), Ref.LongRef(), scope, agentStateState, hintTextState, recognizer, bargeInPending,
        )
    }

    // Frame handling runs in a fixed order: barge-in first, then peak and voice-timing
    // bookkeeping, then the speaking-indicator flag. speechDetected is true only while the agent
    // is idle and TTS is quiet, so the assistant's own playback is not shown as user speech. While
    // a reply is being spoken, only the first frame marks the session interrupted and clears the
    // wake state. levelJob is cancelled first so only one clearWake is in flight.
    val audio = remember {
        AudioCapture(onAmplitude = { level: Float ->
            bargeIn(level)
            peakLevel = maxOf(peakLevel, level)
            val now = System.currentTimeMillis()
            if (!voiceStarted) {
                voiceStarted = true
                voiceStartedAt = now
            }
            lastVoiceAt = now
            speechDetected = !agentState.busy && !container.ttsSpeaking.value
            if (agentState.orbStatus == AssistantPhase.Speaking && !interrupted.value) {
                // Stays true until startListening or endSession resets it, so later frames in the
                // same reply do not clear the wake again.
                interrupted.value = true
                levelJob?.cancel()
                levelJob = scope.launch { controller.clearWake() }
            }
            if (!wakeHandled.value && hintText.isNotEmpty()) {
                // wakeHandled is re-armed by the hint effect further down, so each newly shown
                // hint is cleared by at most one voice frame.
                wakeHandled.value = true
                hintText = ""
            }
        }, onStop = {
            recognizer.stop()
            lastTtsEndAt = System.currentTimeMillis()
        })
    }
    // Passed to the watchdog, which uses the capture state to see whether the listening loop has
    // stopped.
    val captureState = audio.state.collectAsState()

    recognizer.partialText.collectAsState()

    // The local wrappers bind the screen's state cells to the top-level functions of the same
    // name, so call sites inside the composable pass only what varies.
    fun withMicPermission(action: () -> Unit) =
        requestMicPermission(context, micPermissionLauncher, pendingMicActionState, action)

    fun submitInput(attempt: Int) =
        app.voice.submitInput(scope, container, context, pendingTextState, agentStateState, retryJobState, controller, attempt)

    fun isDuplicateUtterance(text: String): Boolean =
        app.voice.isDuplicateUtterance(container, controller, agentStateState, wakeWordState, messagesState, text)

    fun exitStandby(engine: SpeechEngine) = app.voice.exitStandby(audio, engine, standbyState, hintTextState)

    fun startListening(engine: SpeechEngine) = app.voice.startListening(
        scope, sessionActiveState, audio, engine, standbyState, hintTextState, listenJobState, container, controller,
        pressedState, interrupted, pendingTextState, context,
    )

    // Trial gate first. The previous listen job is cancelled so two presses cannot race.
    // sessionActive is set before the recognizer starts, so the automatic listening paths, which
    // check sessionActive, keep off the mic. Unlike wakeUp, this starts only the recognizer, not
    // the level capture.
    fun startPushToTalk() {
        if (!checkTrial(container, context)) return
        listenJob?.cancel()
        listenJob = scope.launch {
            sessionActive = true
            recognizing = true
            AgentController.startListening(controller)
            recognizer.start()
        }
    }

    fun endSession() = app.voice.endSession(
        audio, recognizer, container, controller, listenJobState, sessionActiveState, interrupted, retryJobState,
        pendingTextState, scope, context, agentStateState, hintTextState,
    )

    // Keyed on the speaking flag, so it runs on every change. Only the change to not speaking
    // records the time the reply ended.
    LaunchedEffect(container.ttsSpeaking.value) {
        if (!container.ttsSpeaking.value) lastTtsEndAt = System.currentTimeMillis()
    }

    LaunchedEffect(recognizer) {
        // Blank partials are skipped and do not touch lastPartialAt. A partial wakes the screen
        // only in standby, only when it contains the wake word, and only when it is not judged to
        // be the assistant's own voice.
        recognizer.partialText.collect { partial ->
            if (partial.isBlank()) return@collect
            lastPartialAt = System.currentTimeMillis()
            recognizing = true
            if (standby && findWakeWord(partial, wakeWord) != null && !isDuplicateUtterance(partial)) {
                // Successive partials of one utterance can all contain the wake word. Cancelling
                // the earlier job keeps a single standby exit and listening start per wake.
                standbyJob?.cancel()
                lastWakeTime.value = System.currentTimeMillis()
                standbyJob = scope.launch {
                    exitStandby(recognizer)
                    followUp = true
                    startListening(recognizer)
                }
            }
        }
    }

    // The ASR-final pipeline: each final result goes through TranscriptHandler (wake word, echo
    // and duplicate checks, barge-in, plugins, then the transcript and its delayed flush).
    LaunchedEffect(recognizer) {
        // Keyed on recognizer, so a new recognizer instance gets a fresh collector and the old one
        // is cancelled with its effect.
        SessionCollector(
            recognizer, container, context, controller, scope, controller.scope, wakeWordState, agentStateState,
            messagesState, autoVoiceState, standbyState, audio, hintTextState, interrupted, sessionActiveState,
            listenJobState, pressedState, pendingTextState, flushJob, lastText, lastTimeMillis, bargeAllowed,
            ttsPlaying, bargeInPending, lastWakeTime, wakeMode,
        )
    }

    LaunchedEffect(recognizer) {
        // An error equal to the value already in asrError leaves the key of the retry effect
        // unchanged, so that effect does not restart for it.
        recognizer.errorFlow.collect { asrError.value = it }
    }

    // A recognition error shows for 5 s, then continuous listening restarts.
    LaunchedEffect(asrError.value) {
        // A new error value restarts this effect, which cancels a retry still waiting from the
        // previous error.
        asrRetryTask(
            recognizer, asrError, hintTextState, autoVoiceState, muted, scope, audio, standbyState, sessionActiveState,
            pressedState, container, controller, pendingTextState, lastTranscript, context, micPermissionLauncher,
            pendingMicActionState,
        )
    }

    LaunchedEffect(hintText) {
        // Re-arms the one-shot clear in the amplitude callback. An empty hint leaves wakeHandled
        // as it is.
        if (hintText.isNotEmpty()) wakeHandled.value = false
    }

    DisposableEffect(Unit) {
        // Jobs are cancelled before the flags are reset and the mic is stopped, so a pending retry
        // or listen job cannot reopen a session while the screen goes away.
        onDispose {
            retryJob?.cancel()
            listenJob?.cancel()
            sessionActive = false
            pressed = false
            standby = false
            audio.stop()
            recognizer.stop()
            controller.clearWake()
        }
    }

    // Clears any wake state left from before the screen appeared.
    LaunchedEffect(Unit) { controller.clearWake() }

    // The agent's loops run once the screen is up.
    LaunchedEffect(Unit) { controller.start() }

    // autoStarted is remembered, so this fires once per composition lifetime. The boot
    // preferences decide the mode: continuous listening, wake-word standby, or manual.
    LaunchedEffect(Unit) {
        // autoVoice is read once here, at its initial value, because the effect is keyed on Unit.
        if (autoVoice && !autoStarted) {
            autoStarted = true
            bootWakeTask(
                context, container, wakeMode, autoVoiceState, hintTextState, muted, scope, controller, recognizer,
                standbyState, sessionActiveState, audio, pressedState, pendingTextState, lastTranscript,
                micPermissionLauncher, pendingMicActionState, wakeWordState,
            )
        }
    }

    // The watchdog keeps auto listening on: every 3 s it restarts a listening loop that stopped.
    LaunchedEffect(Unit) {
        // Runs for the whole composition lifetime. Permission prompts it triggers go through the
        // same pending-action cell as the rest of the screen.
        autoListenWatchdogTask(
            muted, audio, container, autoVoiceState, captureState, recognizer, scope, micPermissionLauncher, context,
            controller, sessionActiveState, pressedState, pendingTextState, pendingMicActionState, lastTranscript,
            standbyState, hintTextState,
        )
    }

    // Once the services are ready, the recognizer's session is reset a single time.
    LaunchedEffect(Unit) { autoListenStartTask(container, scope) }

    LaunchedEffect(Unit) {
        // Keeps the plain @Volatile flag in step with the controller-wide mic state for the life
        // of the screen.
        container.micActive.collect { active -> micActiveFlag = active }
    }

    // Each return to Idle with auto voice on restarts listening, unless a session or press already
    // owns the mic. AutoListenLoopJob waits for the UI and recognition to settle first.
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when orbStatus changes, so remaining in Idle does not relaunch
        // the loop, while each new transition into Idle does. autoVoice, sessionActive and pressed
        // are read at the moment of each emission.
        snapshotFlow { agentState.orbStatus }.collect { status ->
            if (status == AssistantPhase.Idle && autoVoice && !sessionActive && !pressed) {
                withMicPermission {
                    scope.launch {
                        AutoListenLoopJob(
                            container, autoVoiceState, agentStateState, sessionActiveState, pressedState, scope, audio,
                            recognizer, standbyState, hintTextState, listenJobState, controller, interrupted,
                            pendingTextState, context,
                        ).run()
                    }
                }
            }
        }
    }

    // Keyed on the message count, so the task reruns when messages are added or removed, but not
    // when an existing message's content changes.
    LaunchedEffect(messages.size) { lastItemSelectTask(listState, messagesState) }

    // Hides the recognizing indicator as soon as the agent starts work or speaks.
    LaunchedEffect(agentState.busy, agentState.orbStatus) {
        if (agentState.busy || agentState.orbStatus == AssistantPhase.Speaking) recognizing = false
    }

    // A failed avatar load falls back to the orb or energy companion, because avatarFailed turns
    // showAvatar off.
    val showAvatar = avatarEnabled && !avatarFailed
    val showAvatarModel = showAvatar && avatarModel.isNotBlank()
    // builtInSkin is not itself a key, but it is derived only from skinId, useDefaultSkin and
    // defaultSkinAllowed, which are keys. A null bitmap fails at the !! and a missing asset
    // throws; runCatching turns both into null, and then no background is drawn.
    val energyBackground = remember(companionStyle, useDefaultSkin, skinId, defaultSkinAllowed, showAvatar, companionVisible) {
        if (companionVisible && companionStyle == "energy" && builtInSkin && !showAvatar) {
            runCatching {
                val file = container.settings.skinFile(skinId)
                val bitmap = if (file != null) {
                    // settings.skinFile returning null means no file for this skin, so the bundled
                    // energy asset is used instead.
                    BitmapFactory.decodeFile(file.absolutePath)
                } else {
                    context.assets.open("companion_energy.jpg").use { BitmapFactory.decodeStream(it) }
                }
                bitmap!!.asImageBitmap()
            }.getOrNull()
        } else {
            null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 10.dp)
            .drawBehind {
                // Stretched to the column's full size, so the image's aspect ratio is not kept.
                energyBackground?.let { drawImage(it, dstSize = IntSize(size.width.toInt(), size.height.toInt())) }
            },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("黄蜂智能管家", style = MaterialTheme.typography.titleMedium)
                Text("WASP-AI · 终端", style = MaterialTheme.typography.labelSmall)
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20))
                    .background((if (agentState.busy) ThemeColors.Thinking else ThemeColors.Active).copy(alpha = 0.16f))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // The branch order decides the label. Busy while Thinking hits the first branch.
                // Busy in any other phase, or Speaking, hits the second. Idle shows the listening
                // label when auto voice is on, because the mic is then still open.
                val statusText = when {
                    agentState.busy && agentState.orbStatus == AssistantPhase.Thinking -> "思考中"
                    agentState.busy || agentState.orbStatus == AssistantPhase.Speaking -> "回答中"
                    agentState.orbStatus == AssistantPhase.Listening -> "聆听中"
                    agentState.orbStatus == AssistantPhase.Idle && autoVoice -> "聆听中"
                    agentState.orbStatus == AssistantPhase.Idle -> "待命"
                    else -> "已唤醒"
                }
                Text(
                    statusText,
                    color = when {
                        // Busy wins. Otherwise the highlight colour marks a non-listening phase
                        // with auto voice off.
                        agentState.busy -> ThemeColors.Thinking
                        agentState.orbStatus != AssistantPhase.Listening && !autoVoice -> ThemeColors.Highlight
                        else -> ThemeColors.Active
                    },
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Only one of the three companions is shown. The energy companion is drawn after
                // this column so it covers the whole box.
                if (showAvatarModel) {
                    LiveAvatar(
                        avatarModel,
                        agentState.orbStatus,
                        voiceLevel,
                        avatarParams,
                        { avatarFailed = true },
                        Modifier.fillMaxWidth().height(500.dp)
                    )
                } else if (builtInSkin && companionStyle == "energy") {
                    // the energy companion is drawn over the whole area below
                } else if (companionVisible) {
                    CompanionOrb(agentState.orbStatus, { voiceLevel }, Modifier.size(230.dp))
                }
                // Status line and hint are shown only for the orb, or when nothing is drawn. The
                // avatar and the energy companion take their place.
                if (!showAvatar && !(builtInSkin && companionStyle == "energy")) {
                    Spacer(Modifier.height(12.dp))
                    // The recognizing flag is not shown while the agent works or TTS speaks, even
                    // if it has not yet been cleared.
                    val recognizingNow = recognizing && !agentState.busy && !container.ttsSpeaking.value
                    Text(
                        if (recognizingNow) "RECOGNIZING \u00b7 \u8bc6\u522b" else agentState.orbStatus.label(),
                        style = ThemeColors.monoTextStyle().copy(
                            color = if (recognizingNow) ThemeColors.Highlight else stateColor(agentState.orbStatus),
                            fontSize = 15.sp
                        )
                    )
                    Spacer(Modifier.height(6.dp))
                    // The hint takes precedence. Then the auto-voice, standby and manual prompts
                    // follow, each suppressed while the agent is busy.
                    if (hintText.isNotEmpty()) {
                        Text(hintText, color = ThemeColors.SubtleText, style = MaterialTheme.typography.labelSmall)
                    } else if (autoVoice && !agentState.busy) {
                        Text("自动聆听中 · 说话即回答", color = ThemeColors.Active, style = MaterialTheme.typography.labelSmall)
                    } else if (standby && !agentState.busy) {
                        Text("待机中 · 喊「" + wakeWord + "」唤醒我", color = ThemeColors.Active, style = MaterialTheme.typography.labelSmall)
                    } else if (!autoVoice && !pressed && !agentState.busy) {
                        Text(
                            "说「" + wakeWord + "」唤醒我 · 或按住下方按钮说话",
                            color = ThemeColors.MutedText,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            if (companionVisible && builtInSkin && companionStyle == "energy" && !showAvatar) {
                // Drawn last in the Box, so it sits above the column.
                EnergyCompanion(container, agentState.orbStatus, Modifier.fillMaxSize())
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "自动语音",
                color = if (autoVoice) ThemeColors.Highlight else ThemeColors.MutedText,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.width(10.dp))
            // A new AutoVoiceToggle is built for each change and invoked at once with the new
            // value, using the screen's shared state cells.
            Switch(
                checked = autoVoice,
                onCheckedChange = { checked ->
                    if (checked) autoStarted = true
                    // On: listening starts (trial permitting). Off: the session ends first, because
                    // standby does nothing while sessionActive is still true; then wake-word standby
                    // or manual push-to-talk.
                    AutoVoiceToggle(
                        context, autoVoiceState, audio, recognizer, standbyState, hintTextState, scope, sessionActiveState,
                        listenJobState, container, controller, pressedState, interrupted, pendingTextState,
                        micPermissionLauncher, pendingMicActionState, retryJobState, agentStateState, wakeMode, wakeWordState,
                    ).invoke(checked)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = ThemeColors.Primary,
                    checkedTrackColor = ThemeColors.Highlight,
                    uncheckedThumbColor = ThemeColors.MutedText,
                    uncheckedTrackColor = ThemeColors.Track
                )
            )
        }

        // The button colour comes from orbColor, so a held press shows the listening colour even
        // while other phases are active.
        Box(
            modifier = Modifier
                .size(86.dp)
                .clip(CircleShape)
                .background(orbColor(agentState, pressed, recognizing))
                .border(3.dp, if (pressed) ThemeColors.Active else ThemeColors.Border, CircleShape)
                .pointerInput(Unit) {
                    // Presses are ignored while the agent is busy. The beep and standby exit
                    // happen right away. Push-to-talk starts inside the permission check, so if
                    // the permission dialog is still open, manualCapture stays false and releasing
                    // does not end a session.
                    detectTapGestures(onPress = {
                        if (agentState.busy) return@detectTapGestures
                        pressed = true
                        pressHandled = false
                        pressStartedAt = System.currentTimeMillis()
                        playBeep()
                        exitStandby(recognizer)
                        pressJob?.cancel()
                        pressJob = scope.launch {
                            withMicPermission {
                                manualCapture = true
                                startPushToTalk()
                            }
                        }
                        tryAwaitRelease()
                        pressed = false
                        pressJob?.cancel()
                        if (manualCapture && !pressHandled) {
                            pressHandled = true
                            manualCapture = false
                            endSession()
                        }
                    })
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Filled.Mic,
                contentDescription = "语音：按住说话，松开回答",
                modifier = Modifier.size(38.dp),
                tint = if (!pressed && !agentState.busy) ThemeColors.Primary else Color(0xFF1B1F27)
            )
        }
        // The pressed label takes precedence over the busy one, matching the button colour.
        Text(
            if (pressed) "松开发送" else if (agentState.busy) "AI 处理中…" else "按住说话",
            color = if (pressed) ThemeColors.Active else ThemeColors.MutedText,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Returns the variant that matched, not the configured wake word. Matching is case-sensitive
 * against the listed variants only. Example: wake "Hey", text "hey, there!" → compressed
 * "heythere" → variants Hey/hey/HEY → returns "hey". Text "hEy there" matches none of them. A
 * blank wake word never matches.
 */
fun findWakeWord(text: String, wake: String): String? {
    val wakeWord = wake.trim()
    if (wakeWord.isEmpty()) return null
    val variants = mutableListOf(wakeWord, wakeWord.lowercase(), wakeWord.uppercase()).apply {
        when (wakeWord) {
            "TORLANO", "TorlaNo", "torlano" -> addAll(listOf("torlano", "TORLANO", "瓦斯派", "黄蜂"))
            "\u4e8c\u599e" -> addAll(listOf("\u4e8c\u725b", "\u4e8c\u626d", "2\u599e", "2\u725b", "\u599e\u599e", "\u725b\u725b"))
        }
    }
    // Punctuation and whitespace are stripped, so a wake word split by a comma or a space in the
    // transcript still matches.
    val compressed = text.replace(Regex("[。！？，,.!?;；\\s]"), "")
    // Longest variant first, so when a variant and a longer alias both occur, the longer one is
    // returned.
    return variants.distinct().sortedByDescending { it.length }.firstOrNull { compressed.contains(it) }
}

// Scores how clearly an utterance is addressed to the assistant
fun addressScore(text: String, wakeWord: String): Int {
    // Each category adds its points at most once, however many of its entries match: wake word 3,
    // ask phrase 3, trailing question mark 2, request word 2, command word 2, request start 3, so
    // the maximum is 15. Example: text with the wake word that ends in "?" and matches nothing
    // else scores 3 + 2 = 5.
    val t = text.trim()
    if (t.isEmpty()) return 0
    var score = if (findWakeWord(t, wakeWord) != null) 3 else 0
    val askPhrases = listOf(
        "\u5bf9\u4e0d\u5bf9", "\u5bf9\u4e0d\u5bf9\u5440", "\u662f\u4e0d\u662f",
        "\u662f\u4e0d\u662f\u554a", "\u884c\u4e0d\u884c", "\u884c\u5417", "\u597d\u4e0d\u597d",
        "\u597d\u5417", "\u53ef\u4ee5\u5417", "\u53ef\u4e0d\u53ef\u4ee5", "\u5bf9\u5417", "\u5bf9\u5427",
        "\u6ca1\u9519\u5427", "\u6709\u6ca1\u6709", "\u662f\u4e0d\u662f\u771f\u7684", "\u771f\u7684\u5417",
        "\u9760\u8c31\u5417", "\u4f60\u89c9\u5f97", "\u4f60\u8ba4\u4e3a", "\u4f60\u8bf4\u5462",
        "\u4f60\u6765\u8bf4", "\u4f60\u8bf4\u8bf4", "\u4f60\u770b\u5462", "\u4f60\u770b",
        "\u4f60\u600e\u4e48\u770b", "\u4f60\u600e\u4e48\u60f3", "\u4f60\u7684\u610f\u89c1",
        "\u4f60\u7684\u60f3\u6cd5", "\u4f60\u7684\u5efa\u8bae", "\u7ed9\u6211\u4e2a\u5efa\u8bae",
        "\u5e2e\u6211\u62ff\u4e3b\u610f", "\u4f60\u51b3\u5b9a", "\u542c\u4f60\u7684", "\u5e2e\u6211",
        "\u9ebb\u70e6\u4f60", "\u8bf7\u4f60", "\u8bf7\u6559", "\u6559\u6559\u6211", "\u544a\u8bc9\u6211",
        "\u5e2e\u6211\u770b\u770b", "\u5e2e\u6211\u9009", "\u8bc4\u4ef7\u4e00\u4e0b", "\u70b9\u8bc4"
    )
    if (askPhrases.any { t.contains(it) }) score += 3
    // Checked on the trimmed text with its punctuation kept, unlike the wake-word match, which
    // strips it.
    if (t.endsWith("?") || t.endsWith("\uff1f")) score += 2
    val requestWords = listOf(
        "\u5e2e\u6211", "\u8bf7\u95ee", "\u80fd\u4e0d\u80fd",
        "\u53ef\u4e0d\u53ef\u4ee5", "\u53ef\u4ee5\u5417", "\u884c\u5417", "\u597d\u5417", "\u600e\u4e48",
        "\u4e3a\u4ec0\u4e48", "\u662f\u4ec0\u4e48", "\u5728\u54ea", "\u591a\u5c11", "\u51e0\u70b9",
        "\u4f60\u597d", "\u8c22\u8c22", "\u9ebb\u70e6", "\u7ed9\u6211", "\u6211\u8981", "\u6211\u60f3",
        "\u5efa\u8bae", "\u63a8\u8350", "\u600e\u4e48\u6837", "\u6709\u6ca1\u6709", "\u662f\u4e0d\u662f",
        "\u5bf9\u4e0d\u5bf9", "\u597d\u4e0d\u597d", "\u4f60\u89c9\u5f97", "\u4f60\u8ba4\u4e3a",
        "\u6559\u6211", "\u544a\u8bc9\u6211", "\u89e3\u91ca", "\u7ffb\u8bd1", "\u603b\u7ed3"
    )
    val commandWords = listOf(
        "\u6253\u5f00", "\u5173\u95ed", "\u5173\u6389", "\u64ad\u653e",
        "\u653e\u4e00\u9996", "\u6765\u4e00\u9996", "\u641c", "\u67e5\u4e00\u4e0b", "\u5bfc\u822a",
        "\u63d0\u9192\u6211", "\u8bbe\u4e2a", "\u6253\u7535\u8bdd", "\u53d1\u4e2a\u6d88\u606f",
        "\u53d1\u77ed\u4fe1", "\u6682\u505c", "\u505c\u6b62", "\u7ee7\u7eed", "\u4e0b\u4e00\u9996",
        "\u4e0a\u4e00\u9996", "\u9759\u97f3", "\u8bb0\u4e00\u4e0b"
    )
    if (requestWords.any { t.contains(it) }) score += 2
    if (commandWords.any { t.contains(it) }) score += 2
    val requestStarts = listOf(
        "\u8bb2", "\u8bf4\u4e2a", "\u8bf4\u4e00\u4e2a", "\u8bf4\u8bf4",
        "\u8bf4\u4e00\u4e0b", "\u8bf4\u4e0b", "\u5531", "\u8bfb", "\u5ff5", "\u80cc", "\u5199", "\u7f16",
        "\u804a\u804a", "\u4ecb\u7ecd", "\u6765\u4e2a", "\u6765\u4e00\u4e2a", "\u6765\u4e00\u6bb5",
        "\u6765\u9996", "\u6362\u4e2a", "\u51fa\u4e2a"
    )
    if (requestStarts.any { t.startsWith(it) }) score += 3
    return score
}

// True when the utterance looks unfinished (empty, trailing connective or particle, or too short)
fun isIncompleteUtterance(text: String): Boolean {
    // The order of checks matters. Empty text is incomplete. Ending sentence punctuation is
    // checked on t before the trailing commas are removed, and marks the text complete. A trailing
    // connective or particle on body marks it incomplete. An exact greeting and a leading command
    // mark it complete. Otherwise body under 4 characters is incomplete.
    val t = text.trim()
    if (t.isEmpty()) return true
    val body = t.trimEnd('\uff0c', ',', '\u3001', '\uff1b', ';', ' ', '\n')
    if (t.endsWith("?") || t.endsWith("\uff1f") || t.endsWith("!") || t.endsWith("\uff01") || t.endsWith("\u3002")) {
        return false
    }
    val trailingWords = listOf(
        "\u7136\u540e", "\u800c\u4e14", "\u4f46\u662f", "\u4e0d\u8fc7",
        "\u56e0\u4e3a", "\u6240\u4ee5", "\u5982\u679c", "\u5047\u5982", "\u8fd8\u6709",
        "\u53e6\u5916", "\u63a5\u7740", "\u5c31\u662f", "\u90a3\u4e2a", "\u8fd9\u4e2a",
        "\u7684\u8bdd", "\u7684\u8bdd\u5462", "\u8fd8\u6709\u5462", "\u5bf9\u4e86", "\u987a\u4fbf",
        "\u987a\u4fbf\u8bf4", "\u5e2e\u6211\u770b", "\u5e2e\u6211\u770b\u770b", "\u6211\u60f3",
        "\u6211\u8981", "\u6211\u6253\u7b97", "\u6211\u51c6\u5907", "\u4f60\u89c9\u5f97",
        "\u4f60\u8ba4\u4e3a", "\u80fd\u4e0d\u80fd", "\u53ef\u4e0d\u53ef\u4ee5",
        "\u662f\u4e0d\u662f", "\u55ef", "\u5443", "\u54ce", "\u54e6", "\u554a", "\u5427", "\u5462",
        "\u5417", "\u561b", "\u7684", "\u4e86", "\u662f", "\u548c", "\u8ddf", "\u628a", "\u7ed9",
        "\u5728", "\u5bf9"
    )
    if (trailingWords.any { body.endsWith(it) }) return true
    val greetings = listOf(
        "\u4f60\u597d", "\u60a8\u597d", "\u5728\u5417",
        "\u5728\u4e0d\u5728", "\u55e8", "\u54c8\u55bd", "hello", "hi", "\u65e9\u4e0a\u597d",
        "\u4e2d\u5348\u597d", "\u4e0b\u5348\u597d", "\u665a\u4e0a\u597d", "\u665a\u5b89",
        "\u8c22\u8c22", "\u518d\u89c1", "\u62dc\u62dc", "\u597d\u7684", "\u77e5\u9053\u4e86"
    )
    // Compared with t, not body. Example: "hi," does not equal "hi" here, so it falls through;
    // body "hi" has length 2 < 4 → incomplete, while plain "hi" → complete.
    if (greetings.any { t.equals(it, ignoreCase = true) }) return false
    val commands = listOf(
        "\u6253\u5f00", "\u5173\u95ed", "\u5173\u6389", "\u64ad\u653e",
        "\u653e\u4e00\u9996", "\u653e\u4e2a", "\u6765\u4e00\u9996", "\u6765\u9996", "\u641c",
        "\u67e5\u4e00\u4e0b", "\u5bfc\u822a", "\u6253\u7535\u8bdd", "\u53d1\u77ed\u4fe1",
        "\u53d1\u6d88\u606f", "\u63d0\u9192", "\u8bbe\u7f6e", "\u8bbe\u4e2a", "\u6682\u505c",
        "\u505c\u6b62", "\u7ee7\u7eed", "\u4e0b\u4e00\u9996", "\u4e0a\u4e00\u9996", "\u9759\u97f3",
        "\u97f3\u91cf", "\u53eb", "\u62cd", "\u626b\u7801", "\u7ffb\u8bd1", "\u8bb0\u4e00\u4e0b",
        "\u5e2e\u6211\u5b89\u6392"
    )
    if (commands.any { body.startsWith(it) }) return false
    // Example: a 3-character body with no trailing word, greeting or command → incomplete. A
    // 4-character one → complete.
    return body.length < 4
}

/**
 * A failure to construct or start the ToneGenerator is swallowed, so the beep is best-effort. The
 * generator is released on the main looper once the 45 ms tone has ended.
 */
fun playBeep() {
    runCatching {
        // ToneGenerator volume runs from 0 to 100, so 90 is close to full on the music stream.
        val generator = ToneGenerator(AudioManager.STREAM_MUSIC, 90)
        generator.startTone(ToneGenerator.TONE_PROP_BEEP, 45)
        Handler(Looper.getMainLooper()).postDelayed({ generator.release() }, 45L)
    }
}

/**
 * Checks run in this order: a missing trial key refuses at once, then an active trial, then member
 * verification, then the local unlock flag. Every refusal shows a long toast and clears the trial
 * state, so each gated call that fails shows its own toast.
 */
fun checkTrial(container: PluginManager, context: Context): Boolean {
    if (!container.prefs.preferences.contains("trial_expires_at")) {
        Toast.makeText(context, "请先到「我的-设置-试用与授权」开启试用", Toast.LENGTH_LONG).show()
        container.clearTrialState()
        return false
    }
    if (container.prefs.isTrialActive()) return true
    // runBlocking blocks the calling thread until the member check returns. Callers include the
    // push-to-talk start and the session functions.
    if (runBlocking { container.isMemberVerified() }) return true
    if (context.getSharedPreferences("torlano_security", Context.MODE_PRIVATE).getBoolean("unlocked", false)) return true
    Toast.makeText(
        context,
        "试用已结束，平台生产 KEY 已清除。请开通会员、完成认证，或在设置中配置自己的 Token",
        Toast.LENGTH_LONG
    ).show()
    container.clearTrialState()
    return false
}

/**
 * Colours the status line under the orb. Any phase without its own branch uses the idle colour.
 */
fun stateColor(status: AssistantPhase): Color = when (status) {
    AssistantPhase.Listening -> ThemeColors.Listening
    AssistantPhase.Thinking -> ThemeColors.Thinking
    AssistantPhase.Speaking -> ThemeColors.Speaking
    else -> ThemeColors.Idle
}

/**
 * Any phase without its own branch shows the standby label.
 */
fun AssistantPhase.label(): String = when (this) {
    AssistantPhase.Listening -> "LISTENING \u00b7 \u503e\u542c"
    AssistantPhase.Thinking -> "THINKING"
    AssistantPhase.Speaking -> "RESPONDING \u00b7 \u56de\u5e94"
    else -> "STANDBY \u00b7 \u5f85\u547d"
}

fun orbColor(
    state: AgentState,
    pressed: Boolean,
    recognizing: Boolean
): Color = when {
    // Branch order is the rule. A held press wins over everything. Busy shows the thinking colour
    // even during Speaking. The last two branches differ only in alpha.
    pressed -> ThemeColors.Listening
    state.orbStatus == AssistantPhase.Thinking || state.busy -> ThemeColors.Thinking
    state.orbStatus == AssistantPhase.Speaking -> ThemeColors.Speaking
    recognizing -> ThemeColors.Idle
    else -> ThemeColors.Idle.copy(alpha = 0.9f)
}

// ---------------------------------------------------------------------------------------------
// The screen's session functions. They work on the screen's own state cells, so the composable
// above and the pieces it hosts (TranscriptHandler, AutoVoiceToggle, bootWakeTask, the watchdog
// ...) share one copy of each.
// ---------------------------------------------------------------------------------------------

fun requestMicPermission(
    context: Context,
    launcher: ActivityResultLauncher<String>,
    pending: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    // With permission already granted, the action runs synchronously in the caller. Otherwise it
    // waits for the launcher callback in VoiceScreen. Only one action can wait: a second request
    // before the result replaces the first.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        action()
    } else {
        pending.value = action
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Sends the buffered text; while the agent is busy it waits for the reply to end and retries, up
 * to five times. The buffer is cleared before sending, so a later endSession does not send the
 * same text again.
 */
fun submitInput(
    scope: CoroutineScope,
    container: PluginManager,
    context: Context,
    transcript: MutableState<String>,
    agentState: State<AgentState>,
    retryJob: MutableState<Job?>,
    controller: AgentController,
    attempt: Int,
) {
    // The trial gate runs before anything else, so a refused trial leaves the buffer untouched.
    // Once the attempt count reaches 5, the call returns without sending and the text stays in the
    // buffer.
    if (!checkTrial(container, context)) return
    val text = transcript.value.trim()
    if (text.isEmpty()) return
    if (agentState.value.busy) {
        if (attempt >= 5) return
        retryJob.value?.cancel()
        // Replaces any earlier retry. The retry waits until busy turns false, then hands over to
        // RestartListenJob with the current attempt count.
        retryJob.value = scope.launch {
            snapshotFlow { agentState.value.busy }.first { !it }
            RestartListenJob(attempt, scope, container, context, transcript, agentState, retryJob, controller).run()
        }
        return
    }
    transcript.value = ""
    scope.launch { controller.sendInput(text) }
}

/** True when the heard text is most likely the assistant's own voice picked up by the mic. */
fun isDuplicateUtterance(
    container: PluginManager,
    controller: AgentController,
    agentState: State<AgentState>,
    wakeWord: State<String>,
    messages: State<List<ChatMessage>>,
    text: String,
): Boolean {
    // Punctuation and whitespace are stripped from every text before comparison, and text of fewer
    // than 2 characters is never counted as echo. busy only gates the short-text history check
    // further down.
    val busy = agentState.value.busy || container.ttsSpeaking.value
    val cmp = text.replace(Regex("[。！？，,.!?;；\\s]"), "")
    if (cmp.length < 2) return false
    val last = controller.lastSpokenText
    val cl = last.replace(Regex("[。！？，,.!?;；\\s]"), "")
    if (cl.isNotBlank()) {
        val isStop = STOP_PHRASES.any { cmp.contains(it) } || findWakeWord(cmp, wakeWord.value) != null
        // Echo of the last spoken reply: either the whole utterance occurs in it, or its first 4
        // characters do and more than 70% of its characters appear somewhere in it. Example: 10
        // characters with 8 present → 0.8 → echo. With 7 present → 0.7, which is not above the
        // threshold, so it is not echo.
        if (!isStop && cl.contains(cmp)) return true
        if (!isStop && cmp.length >= 4 && cl.contains(cmp.take(4))) {
            // Counts each character of the utterance separately, repeats included, against the set
            // of characters in the reply.
            val common = cmp.count { cl.contains(it) }.toFloat() / cmp.length
            if (common > 0.7f) return true
        }
    }
    // Short text (2–7 characters) is compared with history only while the agent is busy or TTS is
    // speaking, and then only by containment in the last three non-blank assistant messages.
    if (cmp.length < 8) {
        if (!busy) return false
        val cb = messages.value.asReversed()
            .filter { it.role == ChatRole.ASSISTANT && it.content.isNotBlank() }
            .take(3).joinToString("\n") { it.content }.replace(Regex("[。！？，,.!?;；\\s]"), "")
        return cb.contains(cmp)
    }
    // Longer text is checked against the same three messages whether or not the agent is busy:
    // containment, or the same 4-character-prefix and 70% test used against the last spoken reply.
    val cb = messages.value.asReversed()
        .filter { it.role == ChatRole.ASSISTANT && it.content.isNotBlank() }
        .take(3).joinToString("\n") { it.content }.replace(Regex("[。！？，,.!?;；\\s]"), "")
    if (cb.isBlank()) return false
    if (cmp.length < 8 || !cb.contains(cmp)) {
        if (cmp.length < 4 || !cb.contains(cmp.take(4))) return false
        val common = cmp.count { cb.contains(it) }.toFloat() / cmp.length
        if (!(common > 0.7f)) return false
    }
    return true
}

/** Leaves wake-word standby; a no-op unless in standby, so callers can invoke it unconditionally. */
fun exitStandby(capture: AudioCapture, engine: SpeechRecognizer, standby: MutableState<Boolean>, hint: MutableState<String>) {
    if (!standby.value) return
    // The flag is cleared before the mic stops, and the standby hint is removed because it no
    // longer applies.
    standby.value = false
    capture.stop()
    engine.stop()
    hint.value = ""
}

/**
 * Standby (listening for the wake word only) is entered when nothing else owns the mic: no
 * session and no press. What standby hears reaches the plugins, so it is behind the trial gate too.
 */
fun enterStandby(
    scope: CoroutineScope,
    standby: MutableState<Boolean>,
    active: MutableState<Boolean>,
    pressed: MutableState<Boolean>,
    container: PluginManager,
    engine: SpeechRecognizer,
    capture: AudioCapture,
    wakeWord: State<String>,
    hint: MutableState<String>,
    context: Context,
) {
    // Nothing happens when a session or a press owns the mic, or when standby is already on. In
    // those cases the trial gate is not consulted and no toast appears.
    if (!standby.value && !active.value && !pressed.value) {
        if (!checkTrial(container, context)) return
        standby.value = true
        // IdlePromptJob is launched, not awaited, so the caller returns as soon as standby is
        // marked.
        scope.launch { IdlePromptJob(container, engine, capture, wakeWord, hint).run() }
    }
}

/**
 * Opens a listening session (trial permitting): leaves standby and starts the recognizer and the
 * level capture. Returns the starting job, or null when a session is already active or the trial
 * gate refuses.
 */
fun wakeUp(
    scope: CoroutineScope,
    container: PluginManager,
    context: Context,
    standby: MutableState<Boolean>,
    engine: SpeechRecognizer,
    capture: AudioCapture,
    controller: AgentController,
    active: MutableState<Boolean>,
    hint: MutableState<String>,
): Job? {
    // The active check comes before the trial gate, so an open session never triggers a trial
    // toast.
    if (active.value) return null
    if (!checkTrial(container, context)) return null
    exitStandby(capture, engine, standby, hint)
    // micActive is set inside the launched coroutine, so right after wakeUp returns the flag may
    // not be set yet.
    return scope.launch {
        container.micActive.value = true
        ListeningHintJob(container, engine, capture, controller, active, hint).run()
    }
}

/**
 * Ignored while a session is active. A new session may be interrupted again, so the interrupt
 * flag is cleared. The transcript is kept: endSession sends what it holds.
 */
fun startListening(
    scope: CoroutineScope,
    active: MutableState<Boolean>,
    capture: AudioCapture,
    engine: SpeechRecognizer,
    standby: MutableState<Boolean>,
    hint: MutableState<String>,
    listenJob: MutableState<Job?>,
    container: PluginManager,
    controller: AgentController,
    pressed: MutableState<Boolean>,
    interrupted: MutableState<Boolean>,
    transcript: MutableState<String>,
    context: Context,
) {
    // A held talk button owns the mic, so automatic starts are ignored while it is pressed.
    if (active.value || pressed.value) return
    interrupted.value = false
    listenJob.value?.cancel()
    // The previous job is cancelled first. When wakeUp refuses, listenJob becomes null.
    listenJob.value = wakeUp(scope, container, context, standby, engine, capture, controller, active, hint)
}

/**
 * Continuous listening (auto voice): stops a manual session first, then runs the recognizer and
 * the level capture with the keep-alive service (KeepAliveStartJob). Trial permitting.
 */
fun startContinuousLoop(
    scope: CoroutineScope,
    capture: AudioCapture,
    engine: SpeechRecognizer,
    container: PluginManager,
    controller: AgentController,
    active: MutableState<Boolean>,
    autoListen: MutableState<Boolean>,
    transcript: MutableState<String>,
    lastTranscript: MutableState<String>,
    hint: MutableState<String>,
    context: Context,
) {
    // The gate refuses: auto listening goes off, so the watchdog does not ask again every 3 s.
    if (!checkTrial(container, context)) {
        // The refusal also turns off the auto-voice switch in the UI, because this is the screen's
        // own cell.
        autoListen.value = false
        return
    }
    scope.launch {
        // active and micActive are set only after KeepAliveStartJob.run returns.
        KeepAliveStartJob(capture, engine, container, controller, active, autoListen, transcript, lastTranscript, context, hint).run()
        active.value = true
        container.micActive.value = true
    }
}

fun endSession(
    capture: AudioCapture,
    engine: SpeechRecognizer,
    container: PluginManager,
    controller: AgentController,
    listenJob: MutableState<Job?>,
    active: MutableState<Boolean>,
    interrupted: MutableState<Boolean>,
    retryJob: MutableState<Job?>,
    transcript: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    agentState: State<AgentState>,
    hint: MutableState<String>,
) {
    // The listen job is cancelled even when no session is active, so a wakeUp coroutine that is
    // still starting cannot open a session later.
    listenJob.value?.cancel()
    listenJob.value = null
    if (!active.value) return
    active.value = false
    retryJob.value?.cancel()
    retryJob.value = null
    // The text is sent before the mic stops. If submitInput refuses (trial or busy limit), the
    // text stays in the buffer.
    if (transcript.value.trim().isNotEmpty()) submitInput(scope, container, context, transcript, agentState, retryJob, controller, 0)
    else transcript.value = ""
    capture.stop()
    engine.stop()
    // A failure to stop the keep-alive service is swallowed, so the rest of the teardown still
    // runs.
    runCatching { context.stopService(Intent(context, MicKeepAliveService::class.java)) }
    container.micActive.value = false
    interrupted.value = false
    // The wake state is cleared before the turn is ended.
    controller.clearWake()
    controller.endTurn()
    hint.value = ""
}

/** Set before the one-time session reset is launched (autoListenStartTask). */
@Volatile
var _vsActive: Boolean = false

/**
 * The transcript gathered so far is sent after [delayMs]; text that still looks unfinished gets
 * another [INCOMPLETE_WAIT_MS] first. A newer final result cancels this job and starts its own.
 * While the agent is busy, submitInput waits for it, with the retry in [flushJob].
 */
suspend fun flushTranscript(
    delayMs: Long,
    scope: CoroutineScope,
    container: PluginManager,
    context: Context,
    transcript: MutableState<String>,
    agentState: State<AgentState>,
    flushJob: MutableState<Job?>,
    controller: AgentController,
) {
    // Example: a 200 ms flush of unfinished text waits 200 + 1500 = 1700 ms before sending.
    delay(delayMs)
    if (isIncompleteUtterance(transcript.value)) delay(INCOMPLETE_WAIT_MS)
    // submitInput stores its busy-wait retry in flushJob, replacing whatever job was held there.
    submitInput(scope, container, context, transcript, agentState, flushJob, controller, 0)
}

/** Pacing while a session listens: nothing is sent while the talk button is held (release sends). */
suspend fun ReplyPacingWait(
    transcript: MutableState<String>,
    pressed: State<Boolean>,
    agentState: State<AgentState>,
    flushJob: MutableState<Job?>,
    context: Context,
    container: PluginManager,
    controller: AgentController,
    scope: CoroutineScope,
) {
    // The button is checked only after the pause, so a press that starts during it still blocks
    // the send. Unfinished text can wait 1200 + 1500 = 2700 ms in all.
    delay(PACING_MS)
    if (pressed.value) return
    flushTranscript(0L, scope, container, context, transcript, agentState, flushJob, controller)
}

/** After a bare wake word the prompt stands in the transcript for a moment, then is cleared. */
suspend fun ClearInputAfterDelay(
    hint: MutableState<String>,
    transcript: MutableState<String>,
    agentState: State<AgentState>,
    flushJob: MutableState<Job?>,
    context: Context,
    container: PluginManager,
    controller: AgentController,
    scope: CoroutineScope,
) {
    // The hint shows the prompt, and the transcript is cleared after the pause only if it still
    // holds just the prompt. Anything heard meanwhile is kept.
    if (transcript.value == WAKE_PROMPT) {
        hint.value = WAKE_PROMPT
        delay(PACING_MS)
        if (transcript.value == WAKE_PROMPT) transcript.value = ""
        return
    }
    // Any other transcript is flushed after a short 200 ms pause.
    flushTranscript(200L, scope, container, context, transcript, agentState, flushJob, controller)
}

/** What a bare wake word puts into the transcript. */
const val WAKE_PROMPT = "我在，请说"
/**
 * Pause used both by the listening pace and by how long a bare wake prompt stays in the
 * transcript.
 */
const val PACING_MS = 1200L
const val LATER_MS = 600L
/**
 * Extra wait added once, not repeated, when the transcript looks unfinished at flush time.
 */
const val INCOMPLETE_WAIT_MS = 1500L
