package app.settings;

import app.repository.PluginRepository;

import coroutines.BuildersKt;
import coroutines.CoroutineScope;

import functions.Callback;

import kotlin.jvm.functions.Function1;

import lang.Unit;

import runtime.MutableState2;

import scopes.ScopeContext;

/**
 * Callback that launches a save job and returns at once; variant 0 saves voice keys, and any other
 * value saves the vision config.
 */
public final class NavigationTask implements Callback {
    public final int variant;
    public final MutableState2 firstState;
    public final Function1 onNavigate;
    public final PluginRepository repository;
    public final MutableState2 secondState;
    public final CoroutineScope scope;
    public final MutableState2 thirdState;

    /**
     * States are stored in argument order; both jobs receive them as first, second, third, after
     * the repository and callback.
     */
    public NavigationTask(ScopeContext scopeContext, PluginRepository pluginRepository, Function1 function1, MutableState2 mutableState, MutableState2 mutableState2, MutableState2 mutableState3, int variant) {
        this.variant = variant;
        this.scope = scopeContext;
        this.repository = pluginRepository;
        this.onNavigate = function1;
        this.firstState = mutableState;
        this.secondState = mutableState2;
        this.thirdState = mutableState3;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                MutableState2 mutableState = this.secondState;
                MutableState2 mutableState2 = this.thirdState;
                PluginRepository pluginRepository = this.repository;
                Function1 function1 = this.onNavigate;
                MutableState2 mutableState3 = this.firstState;
                BuildersKt.launch(this.scope, null, null, new SaveVoiceKeysJob(pluginRepository, function1, mutableState3, mutableState, mutableState2, null), 3);
                break;
            default:
                MutableState2 mutableState4 = this.secondState;
                MutableState2 mutableState5 = this.thirdState;
                PluginRepository pluginRepository2 = this.repository;
                Function1 function12 = this.onNavigate;
                MutableState2 mutableState6 = this.firstState;
                BuildersKt.launch(this.scope, null, null, new SaveVisionConfig(pluginRepository2, function12, mutableState6, mutableState4, mutableState5, null), 3);
                break;
        }
        return Unit.INSTANCE;
    }
}
