/*
 * Click handler that launches one of two save jobs on the given scope. Variant 0 starts
 * SaveVoiceKeysJob, and any other variant starts SaveVisionConfig. Both jobs receive the
 * repository, the navigation callback and the three state holders in the order the constructor
 * took them. The call returns without waiting for the job.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import app.config.PluginRepository;



import kotlin.jvm.functions.Function1;




public final class NavigationTask implements Function0 {
    public final int variant;
    public final MutableState firstState;
    public final Function1 onNavigate;
    public final PluginRepository repository;
    public final MutableState secondState;
    public final CoroutineScope scope;
    public final MutableState thirdState;

    /**
     * States are stored in parameter order, and the first, second and third states keep those
     * positions when passed to either job.
     */
    public NavigationTask(CoroutineScope scopeContext, PluginRepository pluginRepository, Function1 function1, MutableState mutableState, MutableState mutableState2, MutableState mutableState3, int variant) {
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
                MutableState mutableState = this.secondState;
                MutableState mutableState2 = this.thirdState;
                PluginRepository pluginRepository = this.repository;
                Function1 function1 = this.onNavigate;
                MutableState mutableState3 = this.firstState;
                // EmptyCoroutineContext adds nothing, so the job inherits the scope's context.
                // CoroutineStart.DEFAULT only schedules the job, and failures are left to the
                // scope rather than to this call.
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SaveVoiceKeysJob(pluginRepository, function1, mutableState3, mutableState, mutableState2));
                break;
            default:
                MutableState mutableState4 = this.secondState;
                MutableState mutableState5 = this.thirdState;
                PluginRepository pluginRepository2 = this.repository;
                Function1 function12 = this.onNavigate;
                MutableState mutableState6 = this.firstState;
                BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SaveVisionConfig(pluginRepository2, function12, mutableState6, mutableState4, mutableState5));
                break;
        }
        return Unit.INSTANCE;
    }
}
