/*
 * Click handler that starts a save job for a plugin form. Calling it launches one
 * TrialEnableAction on the given scope with the plugin manager, repository, saved callback and
 * eleven form state holders, then returns immediately. It does nothing beyond forwarding those
 * values.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import app.plugin.PluginManager;
import app.config.PluginRepository;



import kotlin.jvm.functions.Function1;




public final class FormSaveTask implements Function0 {
    public final MutableState apiKeyState;
    public final MutableState baseUrlState;
    public final CoroutineScope scope;
    public final MutableState enabledState;
    public final MutableState endpointState;
    public final MutableState flagState;
    public final MutableState modelState;
    public final MutableState nameState;
    public final Function1 onSaved;
    public final MutableState pitchState;
    public final PluginManager pluginManager;
    public final PluginRepository repository;
    public final MutableState speedState;
    public final MutableState voiceState;
    public final MutableState volumeState;

    /**
     * Three states are stored under other field names: enabledState goes to baseUrlState,
     * existingState to flagState and selectedTypeState to enabledState.
     */
    public FormSaveTask(CoroutineScope scope, PluginManager pluginManager, PluginRepository repository, Function1 onSaved, MutableState nameState, MutableState endpointState, MutableState apiKeyState, MutableState modelState, MutableState enabledState, MutableState voiceState, MutableState speedState, MutableState volumeState, MutableState pitchState, MutableState existingState, MutableState selectedTypeState) {
        this.scope = scope;
        this.pluginManager = pluginManager;
        this.repository = repository;
        this.onSaved = onSaved;
        this.nameState = nameState;
        this.endpointState = endpointState;
        this.apiKeyState = apiKeyState;
        this.modelState = modelState;
        this.baseUrlState = enabledState;
        this.voiceState = voiceState;
        this.speedState = speedState;
        this.volumeState = volumeState;
        this.pitchState = pitchState;
        this.flagState = existingState;
        this.enabledState = selectedTypeState;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        MutableState mutableState = this.flagState;
        MutableState mutableState2 = this.enabledState;
        // The field order here undoes the renaming in the constructor, so the job receives all
        // eleven states in the constructor's parameter order, from nameState through
        // selectedTypeState. The launch only schedules the job; its completion and any failure
        // stay with the scope.
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new TrialEnableAction(this.pluginManager, this.repository, this.onSaved, this.nameState, this.endpointState, this.apiKeyState, this.modelState, this.baseUrlState, this.voiceState, this.speedState, this.volumeState, this.pitchState, mutableState, mutableState2));
        return unit;
    }
}
