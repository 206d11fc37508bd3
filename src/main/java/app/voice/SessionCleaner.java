package app.voice;

import K.J_2;
import K.K_2;
import K.d0_2;

import app.agent.AgentController;
import app.audio.AudioCapture;
import app.services.AppServices;
import app.speech.EngineState;
import app.speech.SpeechRecognizer;

import kotlinx.coroutines.Job;

import s3.Z_2;

/**
 * Tears down a voice session. Jobs are cancelled first, then the UI state is reset, audio and
 * recognition are stopped, and the agent is shut down last.
 */
public final class SessionCleaner implements J_2 {
    public final AudioCapture scope;
    public final SpeechRecognizer connection;
    public final AppServices session;
    public final d0_2 listenJob;
    public final d0_2 speakJob;
    public final d0_2 busyFlag;
    public final d0_2 wakeFlag;
    public final d0_2 stateFlag;
    public final d0_2 transcript;
    public final d0_2 pendingText;
    public final AgentController runner;

    public SessionCleaner(AudioCapture audioCapture, EngineState engineState, AppServices appServices, K_2 cleanup, d0_2 listenJob, d0_2 speakJob, d0_2 busyFlag, d0_2 wakeFlag, d0_2 stateFlag, d0_2 transcript, d0_2 pendingText, AgentController agentController) {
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
    public final void a() {
        // Each job is cancelled before its holder is cleared, so a running job is not left
        // unreferenced. A holder that is already null is skipped.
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
        this.busyFlag.setValue(Boolean.FALSE);
        VoiceScreenKt.writeFlag(this.wakeFlag, false);
        this.stateFlag.setValue(Boolean.FALSE);
        this.transcript.setValue("");
        VoiceScreenKt.clearFlag(this.pendingText);
        this.scope.stop();
        this.connection.close();
        Z_2 callStore = this.session.callStore;
        callStore.m(null, Boolean.FALSE);
        // Any Throwable from shutdown is passed to T2.C_2.z, so a failure here cannot undo the
        // resets above.
        try {
            this.runner.shutdown();
        } catch (Throwable th) {
            T2.C_2.z(th);
        }
    }
}
