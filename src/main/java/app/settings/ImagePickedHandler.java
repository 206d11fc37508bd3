/*
 * Result callback that takes a picked Uri and starts a coroutine in the held scope to process it
 * as a role pack. Mode 0 launches RolePackImportTask, and any other mode launches
 * RolePackReloadTask. Both tasks receive the same CompanionManager, error callback, context, Uri
 * and two states. A null result starts nothing, and invoke returns after the launch without
 * waiting for the task.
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
import android.net.Uri;

import app.companion.CompanionManager;
import kotlin.jvm.functions.Function1;

/**
 * Lambda: starts a role pack task for the picked Uri; a null Uri is ignored.
 */
public final class ImagePickedHandler implements Function1 {
    public final CoroutineScope scope;
    public final CompanionManager repository;
    public final Function1 onError;
    public final Context context;
    public final MutableState stateA;
    public final MutableState stateB;
    /**
     * A value of 0 selects the import task, and every other value selects the reload task.
     */
    public final int mode;

    public ImagePickedHandler(
            CoroutineScope scope,
            CompanionManager repository,
            Function1 onError,
            Context context,
            MutableState stateA,
            MutableState stateB,
            int mode
    ) {
        this.mode = mode;
        this.scope = scope;
        this.repository = repository;
        this.onError = onError;
        this.context = context;
        this.stateA = stateA;
        this.stateB = stateB;
    }

    @Override
    public final Object invoke(Object result) {
        switch (mode) {
            case 0: {
                Uri uri = (Uri) result;
                // A null Uri returns Unit immediately, and no task object or coroutine is created.
                if (uri != null) {
                    MutableState stateA = this.stateA;
                    MutableState stateB = this.stateB;
                    CompanionManager repository = this.repository;
                    Function1 onError = this.onError;
                    Context context = this.context;
                    // The task receives its inputs in the order repository, onError, context, uri,
                    // stateA, stateB, which differs from this class's constructor order.
                    RolePackImportTask task = new RolePackImportTask(repository, onError, context, uri, stateA, stateB);
                    // EmptyCoroutineContext adds nothing to the scope's context, and
                    // CoroutineStart.DEFAULT schedules the task at once. The task therefore runs
                    // on the scope's dispatcher and is cancelled together with the scope.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, task);
                }
                return Unit.INSTANCE;
            }
            default: {
                Uri uri = (Uri) result;
                if (uri != null) {
                    MutableState stateA = this.stateA;
                    MutableState stateB = this.stateB;
                    CompanionManager repository = this.repository;
                    Function1 onError = this.onError;
                    Context context = this.context;
                    // The inputs and order match the import branch; only the task class differs.
                    RolePackReloadTask task = new RolePackReloadTask(repository, onError, context, uri, stateA, stateB);
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, task);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
