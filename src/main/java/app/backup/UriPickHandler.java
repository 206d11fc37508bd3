/*
 * Reacts to a picked Uri by launching a coroutine in the stored scope. In mode 0 it exports a
 * backup to that Uri, and otherwise it reads one from it. Both paths use the same PluginManager,
 * Context and MutableState. The two constructors differ only in argument order and in the mode
 * they set: the first sets 1 and the second sets 0.
 */
package app.backup;

import android.content.Context;
import android.net.Uri;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import app.plugin.PluginManager;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

public final class UriPickHandler implements Function1 {
    // 0 exports a backup to the picked uri, anything else reads one from it
    public final int mode;
    public final CoroutineScope contextScope;
    public final Context context;
    public final PluginManager pluginManager;
    public final MutableState stateHolder;

    /**
     * Called as (scope, context, manager, state), this constructor sets mode 1, so picks are read
     * as backups.
     */
    public UriPickHandler(CoroutineScope scopeContext0, Context context0, PluginManager t0, MutableState mutableState20) {
        this.mode = 1;
        this.contextScope = scopeContext0;
        this.context = context0;
        this.pluginManager = t0;
        this.stateHolder = mutableState20;
    }

    /**
     * Called as (scope, manager, state, context), this constructor sets mode 0, so picks are
     * exported to. Swapping the argument order selects the other constructor and the other
     * behaviour.
     */
    public UriPickHandler(CoroutineScope scopeContext0, PluginManager t00, MutableState mutableState20, Context context0) {
        this.mode = 0;
        this.contextScope = scopeContext0;
        this.pluginManager = t00;
        this.stateHolder = mutableState20;
        this.context = context0;
    }

    @Override
    public final Object invoke(Object object0) {
        switch(this.mode) {
            case 0: {
                Uri uri0 = (Uri)object0;
                // A null Uri returns at once and launches nothing.
                if(uri0 != null) {
                    ExportBackupAction action = new ExportBackupAction(this.stateHolder, this.context, uri0, this.pluginManager);
                    // The action is built before launch, so its inputs are fixed when the Uri
                    // arrives. EmptyCoroutineContext adds nothing to the scope's own context, and
                    // CoroutineStart.DEFAULT schedules the work right away.
                    BuildersKt.launch(this.contextScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> action.execute(continuation));
                }
                return Unit.INSTANCE;
            }
            default: {
                Uri uri1 = (Uri)object0;
                if(uri1 != null) {
                    // ReadBackupAction takes the same four values as ExportBackupAction, but in a
                    // different order.
                    ReadBackupAction action = new ReadBackupAction(this.context, uri1, this.pluginManager, this.stateHolder);
                    BuildersKt.launch(this.contextScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> action.execute(continuation));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
