/*
 * Cleanup that Compose runs when the owning disposable effect leaves composition or restarts. It
 * cancels the listen and speak jobs, resets the shared flags and transcript, stops audio capture,
 * closes the recognizer, sets the plugin manager's call flag to false, and shuts the agent down.
 * The steps run in a fixed order, and only the final shutdown is wrapped in a catch.
 */
package app.voice;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.DisposableEffectScope;
import androidx.compose.runtime.MutableState;

import app.agent.AgentController;
import app.audio.AudioCapture;
import app.plugin.PluginManager;
import app.speech.EngineState;
import app.speech.SpeechRecognizer;

import kotlinx.coroutines.Job;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class SessionCleaner implements DisposableEffectResult {
    public final AudioCapture scope;
    public final SpeechRecognizer connection;
    public final PluginManager session;
    public final MutableState listenJob;
    public final MutableState speakJob;
    public final MutableState busyFlag;
    public final MutableState wakeFlag;
    public final MutableState stateFlag;
    public final MutableState transcript;
    public final MutableState pendingText;
    public final AgentController runner;

    public SessionCleaner(AudioCapture audioCapture, EngineState engineState, PluginManager appServices, DisposableEffectScope cleanup, MutableState listenJob, MutableState speakJob, MutableState busyFlag, MutableState wakeFlag, MutableState stateFlag, MutableState transcript, MutableState pendingText, AgentController agentController) {
        this.scope = audioCapture;
        this.connection = engineState;
        this.session = appServices;
        this.listenJob = listenJob;
        this.speakJob = speakJob;
        this.busyFlag = busyFlag;
        this.wakeFlag = wakeFlag;
        this.stateFlag = stateFlag;
        this.transcript = transcript;
        this.pendingText = pendingText;
        this.runner = agentController;
    }

    @Override
    public final void dispose() {
        // cancel runs while the job is still held and the holder is cleared afterwards; an empty
        // holder is simply set to null again.
        Job job = (Job) this.listenJob.getValue();
        if (job != null) {
            job.cancel(null);
        }
        this.listenJob.setValue(null);
        Job job2 = (Job) this.speakJob.getValue();
        if (job2 != null) {
            job2.cancel(null);
        }
        this.speakJob.setValue(null);
        // busyFlag, wakeFlag, stateFlag and pendingText all go back to false and transcript to an
        // empty string, so a new effect starts from these values.
        this.busyFlag.setValue(Boolean.FALSE);
        this.wakeFlag.setValue(Boolean.FALSE);
        this.stateFlag.setValue(Boolean.FALSE);
        this.transcript.setValue("");
        this.pendingText.setValue(Boolean.FALSE);
        // Capture is stopped before the recognizer is closed. Neither call is guarded, so an
        // exception from either one skips every later step, including the call-flag reset and the
        // agent shutdown.
        this.scope.stop();
        this.connection.close();
        // getCallStore must return a non-null flow; its value is set to false.
        MutableStateFlow callStore = this.session.getCallStore();
        callStore.setValue(Boolean.FALSE);
        // Any Throwable from shutdown is caught, so a failure here cannot undo the resets above.
        try {
            this.runner.shutdown();
        } catch (Throwable th) {
        }
    }
}
