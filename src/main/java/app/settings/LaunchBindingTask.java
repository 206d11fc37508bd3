/*
 * Runs one of six background actions when called, chosen by mode. Each action takes a
 * CompanionManager, PluginManager or ApiClient, plus result callbacks or Compose state. The three
 * untyped slots arg2, state and arg3 are cast differently for each mode. Modes 0 to 2 build job
 * objects and launch them, modes 3 and 4 launch suspend functions directly, and any other mode
 * first posts a status text and then starts BindPageLauncher.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;


import android.content.Context;

import app.api.ApiClient;
import app.backup.BindPageLauncher;
import app.companion.CompanionManager;
import app.companion.Role;
import app.companion.Skin;
import app.plugin.PluginManager;

import kotlin.jvm.functions.Function1;

public final class LaunchBindingTask implements Function0 {
    // Selects which coroutine invoke() launches.
    public final int mode;
    public final CoroutineScope scope;
    /**
     * These three slots are typed Object because each mode reads them as different types. If the
     * objects passed don't match the mode, nothing fails at construction; the failure is a
     * ClassCastException inside invoke.
     */
    public final Object arg2;
    public final Object state;
    public final Object arg3;

    /**
     * Stores the arguments in the order arg2, state, arg3, with no type checks.
     */
    public LaunchBindingTask(CoroutineScope scope, Object arg2, Object state, Object arg3, int mode) {
        this.mode = mode;
        this.scope = scope;
        this.arg2 = arg2;
        this.state = state;
        this.arg3 = arg3;
    }

    /**
     * The parameter order here is arg2, arg3, state, so the third and fourth arguments swap places
     * compared with the other constructor. This overload only narrows arg3 to Function1 and state
     * to MutableState; the fields it fills are the same.
     */
    public LaunchBindingTask(CoroutineScope scope, Object arg2, Function1 arg3, MutableState state, int mode) {
        this.mode = mode;
        this.scope = scope;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Modes 0 to 4 each have their own case. Every other value, negative ones included, falls
        // to default.
        switch (this.mode) {
            case 0:
                {
                    Skin skin = (Skin) this.state;
                    Function1 onResult = (Function1) this.arg3;
                    CompanionManager manager = (CompanionManager) this.arg2;
                    LoadSpeechTokenJob repository = new LoadSpeechTokenJob(manager, skin, onResult);
                    // Every case launches in scope with the same trailing argument, then returns
                    // Unit.INSTANCE without waiting for the job.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, repository);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // In mode 1 state must be a MutableState, which ApiKeyLoader receives along
                    // with the manager and the callback.
                    MutableState holder = (MutableState) this.state;
                    CompanionManager manager = (CompanionManager) this.arg2;
                    Function1 onResult = (Function1) this.arg3;
                    ApiKeyLoader repository2 = new ApiKeyLoader(manager, onResult, holder);
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, repository2);
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    Role role = (Role) this.state;
                    Function1 onResult = (Function1) this.arg3;
                    CompanionManager manager = (CompanionManager) this.arg2;
                    FetchVisionApiKey roleTask = new FetchVisionApiKey(manager, role, onResult);
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, roleTask);
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    // Mode 3 reads both state and arg3 as MutableState. It passes onLogout the
                    // memory engine taken from the PluginManager at the moment invoke runs, not
                    // when the task was built.
                    MutableState first = (MutableState) this.state;
                    MutableState status = (MutableState) this.arg3;
                    PluginManager pluginManager = (PluginManager) this.arg2;
                    // onLogout (LogoutAction.kt) is a suspend function: the launched block hands it the coroutine's continuation.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, continuation) -> LogoutActionKt.onLogout(first, status, pluginManager.getMemoryEngine(), continuation));
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    Function1 onResult = (Function1) this.arg3;
                    MutableState savingBase = (MutableState) this.state;
                    ApiClient client = (ApiClient) this.arg2;
                    // The ApiClient, the callback and the savingBase state go straight to
                    // SaveBaseUrlJob together with the coroutine's continuation.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, continuation) -> SaveBaseUrlJobKt.SaveBaseUrlJob(client, onResult, savingBase, continuation));
                    return Unit.INSTANCE;
                }
            default:
                {
                    MutableState code = (MutableState) this.arg2;
                    // The text is set on the calling thread before the launch, so the UI shows it
                    // even before the coroutine starts. In this mode arg2 is the code state, state
                    // is the PluginManager and arg3 is a Context, which is the reverse of how mode
                    // 3 uses these slots.
                    code.setValue("正在创建绑定码…");
                    PluginManager pluginManager = (PluginManager) this.state;
                    Context context = (Context) this.arg3;
                    BindPageLauncher launchBindPage = new BindPageLauncher(pluginManager, context, code);
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, continuation) -> launchBindPage.run(continuation));
                    return Unit.INSTANCE;
                }
        }
    }
}
