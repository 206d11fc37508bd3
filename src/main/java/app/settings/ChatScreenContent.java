/*
 * Composable content lambda that draws a settings button whose click handler is a
 * WalletActionTask. The task is built from the captured context, plugin manager, scope,
 * repository, error callback and two state holders. Each composition either skips entirely or
 * rebuilds the remembered task when one of its five compared inputs has changed or nothing is
 * remembered yet, and then hands the task to Buttons.button.
 */
package app.settings;

import android.content.Context;

import app.plugin.PluginManager;
import app.repository.PluginRepository;

import coroutines.CoroutineScope;

import functions.Callback;
import functions.Function2;

import kotlin.jvm.functions.Function1;

import lang.Unit;

import material.Buttons;

import runtime.Composer;
import runtime.ComposerEmpty;
import runtime.MutableState2;

import scopes.ScopeContext;

public final class ChatScreenContent implements Function2 {
    public final MutableState2 busyState;
    public final Context context;
    public final PluginManager pluginManager;
    public final PluginRepository repository;
    public final MutableState2 resultState;
    public final CoroutineScope scope;
    public final Function1 onError;

    /**
     * scopeContext is stored in the CoroutineScope field scope and cast back to ScopeContext when
     * the task is built. The cast holds because only this constructor assigns that field.
     */
    public ChatScreenContent(MutableState2 busyState, MutableState2 resultState, Context context, PluginManager pluginManager, Function1 onError, ScopeContext scopeContext, PluginRepository pluginRepository) {
        this.context = context;
        this.pluginManager = pluginManager;
        this.scope = scopeContext;
        this.repository = pluginRepository;
        this.onError = onError;
        this.busyState = busyState;
        this.resultState = resultState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // When the low two bits of the flags equal 2 and the composer reports skipping, nothing is
        // emitted and the group is skipped as a whole.
        if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
            composer.skipToGroupEnd();
        } else {
            composer.startGroup(552977911);
            // The checks are joined with | rather than ||, so every changed call runs on each pass
            // even after one of them has already returned true.
            boolean changed = composer.changed(this.context) | composer.changed(this.pluginManager) | composer.changed(this.scope) | composer.changed(this.repository) | composer.changedInstance(this.onError);
            Object remembered = composer.rememberedValue();
            // ComposerEmpty.marker means no value is stored yet, so the first composition always
            // builds the task.
            if (changed || remembered == ComposerEmpty.marker) {
                Function1 function1 = this.onError;
                CoroutineScope coroutineScope = this.scope;
                MutableState2 mutableState = this.busyState;
                MutableState2 mutableState2 = this.resultState;
                remembered = new WalletActionTask(mutableState, mutableState2, this.context, this.pluginManager, function1, (ScopeContext) coroutineScope, this.repository);
                composer.updateRememberedValue(remembered);
            }
            Callback callback = (Callback) remembered;
            // Closes the group opened above before the button is emitted, keeping the start and
            // end calls paired.
            composer.endGroup(false);
            Buttons.button(callback, null, false, null, null, null, null, null, null, SettingsComposables.rowLambda16, composer, 805306368, 510);
        }
        return Unit.INSTANCE;
    }
}
