package app.settings;

import K.Z0_2;

import android.content.Context;

import app.api.ApiClient;
import app.backup.BindPageLauncher;
import app.companion.CompanionManager;
import app.companion.Role;
import app.companion.Skin;
import app.plugin.PluginManager;

import kotlin.jvm.functions.Function1;

/**
 * Runs one of six coroutine launches chosen by mode. The meaning of arg2, state and arg3 depends
 * on mode, and each case casts them to its own types.
 */
public final class LaunchBindingTask implements f3.a_2 {
    // Selects which coroutine invoke() launches.
    public final int mode;
    public final p3.y_2 scope;
    public final Object arg2;
    public final Object state;
    public final Object arg3;

    public LaunchBindingTask(p3.y_2 scope, Object arg2, Object state, Object arg3, int mode) {
        this.mode = mode;
        this.scope = scope;
        this.arg2 = arg2;
        this.state = state;
        this.arg3 = arg3;
    }

    /**
     * This constructor takes arg3 before state, unlike the other one, but stores both in the same
     * fields.
     */
    public LaunchBindingTask(u3.d_2 scope, Object arg2, Function1 arg3, K.d0_2 state, int mode) {
        this.mode = mode;
        this.scope = scope;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        // Values 0 to 4 pick a specific job. Any other value, negative ones included, falls to the
        // bind-page launcher.
        switch (this.mode) {
            case 0:
                {
                    Skin skin = (Skin) this.state;
                    Function1 onResult = (Function1) this.arg3;
                    CompanionManager manager = (CompanionManager) this.arg2;
                    RepositoryProvider repository = new RepositoryProvider(manager, skin, onResult, null);
                    // Every case launches in scope with the same trailing argument, then returns
                    // S2.E.a without waiting for the job.
                    p3.A_2.r(scope, null, null, repository, 3);
                    return S2.E.a;
                }
            case 1:
                {
                    K.d0_2 holder = (K.d0_2) (Z0_2) this.state;
                    CompanionManager manager = (CompanionManager) this.arg2;
                    Function1 onResult = (Function1) this.arg3;
                    ProviderRepository repository2 = new ProviderRepository(manager, onResult, holder, null);
                    p3.A_2.r(scope, null, null, repository2, 3);
                    return S2.E.a;
                }
            case 2:
                {
                    Role role = (Role) this.state;
                    Function1 onResult = (Function1) this.arg3;
                    CompanionManager manager = (CompanionManager) this.arg2;
                    ApplyRoleTask roleTask = new ApplyRoleTask(manager, role, onResult, null);
                    p3.A_2.r(scope, null, null, roleTask, 3);
                    return S2.E.a;
                }
            case 3:
                {
                    K.d0_2 first = (K.d0_2) this.state;
                    K.d0_2 status = (K.d0_2) this.arg3;
                    PluginManager pluginManager = (PluginManager) this.arg2;
                    LogoutAction logoutTask = new LogoutAction(first, status, null, pluginManager);
                    p3.A_2.r(scope, null, null, logoutTask, 3);
                    return S2.E.a;
                }
            case 4:
                {
                    Function1 onResult = (Function1) this.arg3;
                    K.d0_2 savingBase = (K.d0_2) this.state;
                    ApiClient client = (ApiClient) this.arg2;
                    SaveBaseUrlJob saveBaseUrl = new SaveBaseUrlJob(client, onResult, savingBase, null);
                    p3.A_2.r(scope, null, null, saveBaseUrl, 3);
                    return S2.E.a;
                }
            default:
                {
                    // Here arg2 is the bind-code holder and state is the PluginManager.
                    K.d0_2 code = (K.d0_2) this.arg2;
                    // The placeholder text is set before launching, so it shows even before the
                    // coroutine first runs.
                    code.setValue("正在创建绑定码…");
                    PluginManager pluginManager = (PluginManager) this.state;
                    Context context = (Context) this.arg3;
                    BindPageLauncher launchBindPage = new BindPageLauncher(pluginManager, context, code, null);
                    p3.A_2.r(scope, null, null, launchBindPage, 3);
                    return S2.E.a;
                }
        }
    }
}
