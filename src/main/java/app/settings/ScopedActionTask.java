/*
 * Starts one of two pack-download coroutines in the given scope, chosen by mode. Mode 0 builds a
 * DownloadSkinPackJob and any other value builds a PackDownloadTask. Both get the same ApiClient,
 * callback and CompanionManager, but the two job constructors take them in a different order.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import app.companion.CompanionManager;
import app.api.ApiClient;

import kotlin.jvm.functions.Function1;

public final class ScopedActionTask implements Function0 {
    /**
     * Only 0 is handled specially; any other value takes the default branch.
     */
    public final int mode;
    public final CoroutineScope scope;
    public final ApiClient userService;
    public final Function1 onDone;
    public final CompanionManager request;

    public ScopedActionTask(CoroutineScope scope, ApiClient userService, Function1 onDone, CompanionManager request, int mode) {
        this.mode = mode;
        this.scope = scope;
        this.userService = userService;
        this.onDone = onDone;
        this.request = request;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                {
                    Function1 onDone = this.onDone;
                    CompanionManager request = this.request;
                    ApiClient userService = this.userService;
                    // DownloadSkinPackJob takes its arguments in the order service, callback,
                    // manager.
                    DownloadSkinPackJob downloadJob = new DownloadSkinPackJob(userService, onDone, request);
                    // Fire-and-forget: invoke returns Unit.INSTANCE right away, and results arrive only
                    // through onDone.
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, downloadJob);
                    return Unit.INSTANCE;
                }
            default:
                {
                    Function1 onDone = this.onDone;
                    CompanionManager request = this.request;
                    ApiClient userService = this.userService;
                    // PackDownloadTask takes its arguments in the reverse order: manager,
                    // callback, service. Swapping the two constructors would not compile, because
                    // their parameter types differ.
                    PackDownloadTask downloadTask = new PackDownloadTask(request, onDone, userService);
                    BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, downloadTask);
                    return Unit.INSTANCE;
                }
        }
    }
}
