package app.settings;

import android.content.Context;
import android.net.Uri;

import app.companion.CompanionManager;
import core.Unit;
import coroutines.BuildersKt;
import coroutines.CoroutineScope;
import kotlin.jvm.functions.Function1;
import runtime.MutableState2;
import runtime.StateHolder;
import scopes.ScopeContext;

/**
 * Lambda: starts an image task for the picked Uri; a null Uri is ignored.
 */
public final class ImageUploadHandler implements Function1 {
    public final CoroutineScope scope;
    public final int mode;
    public final Function1 onError;
    public final CompanionManager repository;
    public final Context context;
    /**
     * imageState is declared as StateHolder. The only constructor accepts a MutableState2, so the
     * casts in invoke always succeed.
     */
    public final StateHolder imageState;

    public ImageUploadHandler(
            ScopeContext scope,
            Function1 onError,
            CompanionManager repository,
            Context context,
            MutableState2 imageState,
            int mode
    ) {
        this.mode = mode;
        this.scope = scope;
        this.onError = onError;
        this.repository = repository;
        this.context = context;
        this.imageState = imageState;
    }

    @Override
    public final Object invoke(Object result) {
        switch (mode) {
            case 0: {
                // A null Uri starts nothing; a non-Uri result fails the cast.
                Uri uri = (Uri) result;
                if (uri != null) {
                    MutableState2 imageState = (MutableState2) this.imageState;
                    Function1 onError = this.onError;
                    CompanionManager repository = this.repository;
                    Context context = this.context;
                    // Mode 0 launches ImageLoadTask, and every other mode launches ImagePickTask
                    // with identical arguments.
                    ImageLoadTask imageLoadTask = new ImageLoadTask(onError, repository, context, uri, imageState, null);
                    BuildersKt.launch(scope, null, null, imageLoadTask, 3);
                }
                return Unit.INSTANCE;
            }
            default: {
                Uri uri = (Uri) result;
                if (uri != null) {
                    MutableState2 imageState = (MutableState2) this.imageState;
                    Function1 onError = this.onError;
                    CompanionManager repository = this.repository;
                    Context context = this.context;
                    ImagePickTask imagePickTask = new ImagePickTask(onError, repository, context, uri, imageState, null);
                    BuildersKt.launch(scope, null, null, imagePickTask, 3);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
