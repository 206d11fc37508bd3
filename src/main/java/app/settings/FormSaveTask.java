package app.settings;

import app.plugin.PluginManager;
import app.repository.PluginRepository;

import coroutines.BuildersKt;
import coroutines.CoroutineScope;

import functions.Callback;

import kotlin.jvm.functions.Function1;

import lang.Unit;

import runtime.MutableState2;

import scopes.ScopeContext;

/**
 * Save callback that launches TrialEnableAction with every form state and returns before that job
 * runs.
 */
public final class FormSaveTask implements Callback {
    public final MutableState2 apiKeyState;
    public final MutableState2 baseUrlState;
    public final CoroutineScope scope;
    public final MutableState2 enabledState;
    public final MutableState2 endpointState;
    public final MutableState2 flagState;
    public final MutableState2 modelState;
    public final MutableState2 nameState;
    public final Function1 onSaved;
    public final MutableState2 pitchState;
    public final PluginManager pluginManager;
    public final PluginRepository repository;
    public final MutableState2 speedState;
    public final MutableState2 voiceState;
    public final MutableState2 volumeState;

    public FormSaveTask(ScopeContext scope, PluginManager pluginManager, PluginRepository repository, Function1 onSaved, MutableState2 nameState, MutableState2 endpointState, MutableState2 apiKeyState, MutableState2 modelState, MutableState2 enabledState, MutableState2 voiceState, MutableState2 speedState, MutableState2 volumeState, MutableState2 pitchState, MutableState2 existingState, MutableState2 selectedTypeState) {
        this.scope = scope;
        this.pluginManager = pluginManager;
        this.repository = repository;
        this.onSaved = onSaved;
        this.nameState = nameState;
        this.endpointState = endpointState;
        this.apiKeyState = apiKeyState;
        this.modelState = modelState;
        // Arguments are not stored by name: enabledState goes into baseUrlState, existingState
        // into flagState, and selectedTypeState into enabledState.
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
        MutableState2 mutableState = this.flagState;
        MutableState2 mutableState2 = this.enabledState;
        // Values are passed by field, not by the constructor's parameter names, so the three
        // remapped states arrive in their field positions.
        BuildersKt.launch(this.scope, null, null, new TrialEnableAction(this.pluginManager, this.repository, this.onSaved, this.nameState, this.endpointState, this.apiKeyState, this.modelState, this.baseUrlState, this.voiceState, this.speedState, this.volumeState, this.pitchState, mutableState, mutableState2, null), 3);
        return unit;
    }
}
