/*
 * Result callback that launches an image coroutine in the held scope for a non-null Uri. Mode 0
 * launches ImageLoadTask, and any other mode launches ImagePickTask. Both tasks receive the error
 * callback, CompanionManager, context, the Uri and imageState. invoke returns right after the
 * launch, and a null result launches nothing.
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
 * Lambda: starts an image task for the picked Uri; a null Uri is ignored.
 */
public final class ImageUploadHandler implements Function1 {
    public final CoroutineScope scope;
    /**
     * A value of 0 selects ImageLoadTask, and every other value selects ImagePickTask.
     */
    public final int mode;
    public final Function1 onError;
    public final CompanionManager repository;
    public final Context context;
    /**
     * imageState is declared as MutableState. The only constructor accepts a MutableState, so the
     * casts in invoke always succeed.
     */
    public final MutableState imageState;

    public ImageUploadHandler(
            CoroutineScope scope,
            Function1 onError,
            CompanionManager repository,
            Context context,
            MutableState imageState,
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
                Uri uri = (Uri) result;
                // A null result ends the call with Unit, and no coroutine is started.
                if (uri != null) {
                    MutableState imageState = (MutableState) this.imageState;
                    Function1 onError = this.onError;
                    CompanionManager repository = this.repository;
                    Context context = this.context;
                    // The argument order here is onError, repository, context, uri, imageState,
                    // which differs from this class's constructor order.
                    ImageLoadTask imageLoadTask = new ImageLoadTask(onError, repository, context, uri, imageState);
                    // The launch uses EmptyCoroutineContext and CoroutineStart.DEFAULT, so the
                    // task takes the scope's context and stops if the scope is cancelled. invoke
                    // does not wait for the task.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, imageLoadTask);
                }
                return Unit.INSTANCE;
            }
            default: {
                Uri uri = (Uri) result;
                if (uri != null) {
                    MutableState imageState = (MutableState) this.imageState;
                    Function1 onError = this.onError;
                    CompanionManager repository = this.repository;
                    Context context = this.context;
                    // The inputs match mode 0; only the task class changes.
                    ImagePickTask imagePickTask = new ImagePickTask(onError, repository, context, uri, imageState);
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, imagePickTask);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
