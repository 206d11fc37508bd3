package app.settings;

import app.companion.CompanionManager;
import app.plugin.PluginManager;

import kotlin.jvm.functions.Function1;

/**
 * mode 0 launches DownloadSkinPackJob; any other value launches PackDownloadTask. Both take the
 * same three inputs.
 */
public final class ScopedActionTask implements f3.a_2 {
    public final int mode;
    public final p3.y_2 scope;
    public final PluginManager userService;
    public final Function1 onDone;
    public final CompanionManager request;

    public ScopedActionTask(u3.d_2 scope, PluginManager userService, Function1 onDone, CompanionManager request, int mode) {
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
                    PluginManager userService = this.userService;
                    DownloadSkinPackJob downloadJob = new DownloadSkinPackJob(userService, onDone, request, null);
                    // Fire-and-forget: invoke returns S2.E.a right away, and results arrive only
                    // through onDone.
                    p3.A_2.r(scope, null, null, downloadJob, 3);
                    return S2.E.a;
                }
            default:
                {
                    Function1 onDone = this.onDone;
                    CompanionManager request = this.request;
                    PluginManager userService = this.userService;
                    PackDownloadTask downloadTask = new PackDownloadTask(request, onDone, userService, null);
                    p3.A_2.r(scope, null, null, downloadTask, 3);
                    return S2.E.a;
                }
        }
    }
}
