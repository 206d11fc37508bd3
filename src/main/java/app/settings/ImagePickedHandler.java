package app.settings;

import android.content.Context;
import android.net.Uri;

import app.companion.CompanionManager;
import core.Unit;
import coroutines.BuildersKt;
import coroutines.CoroutineScope;
import kotlin.jvm.functions.Function1;
import runtime.MutableState2;
import scopes.ScopeContext;

/**
 * Lambda: starts a role pack task for the picked Uri; a null Uri is ignored.
 */
public final class ImagePickedHandler implements Function1 {
    public final CoroutineScope scope;
    public final CompanionManager repository;
    public final Function1 onError;
    public final Context context;
    public final MutableState2 stateA;
    public final MutableState2 stateB;
    public final int mode;

    public ImagePickedHandler(
            ScopeContext scope,
            CompanionManager repository,
            Function1 onError,
            Context context,
            MutableState2 stateA,
            MutableState2 stateB,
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
                // result must be a Uri or null; any other type fails the cast. A null result
                // starts no task and still returns Unit.
                Uri uri = (Uri) result;
                if (uri != null) {
                    MutableState2 stateA = this.stateA;
                    MutableState2 stateB = this.stateB;
                    CompanionManager repository = this.repository;
                    Function1 onError = this.onError;
                    Context context = this.context;
                    // Mode 0 launches RolePackImportTask. Both tasks take the same arguments in
                    // the same order.
                    RolePackImportTask task = new RolePackImportTask(repository, onError, context, uri, stateA, stateB, null);
                    BuildersKt.launch(scope, null, null, task, 3);
                }
                return Unit.INSTANCE;
            }
            default: {
                Uri uri = (Uri) result;
                if (uri != null) {
                    MutableState2 stateA = this.stateA;
                    MutableState2 stateB = this.stateB;
                    CompanionManager repository = this.repository;
                    Function1 onError = this.onError;
                    Context context = this.context;
                    // Every mode other than 0 launches RolePackReloadTask instead of the import
                    // task.
                    RolePackReloadTask task = new RolePackReloadTask(repository, onError, context, uri, stateA, stateB, null);
                    BuildersKt.launch(scope, null, null, task, 3);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
