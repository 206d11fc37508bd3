package app.backup;

import android.content.Context;
import android.net.Uri;

import p3.A_2;
import p3.CoroutineScope;

import u3.d_2;

import app.plugin.PluginManager;

import K.d0_2;

import S2.Unit;

import kotlin.jvm.functions.Function1;

/**
 * Launches a backup export or read on contextScope once a uri is picked.
 */
public final class UriPickHandler implements Function1 {
    // 0 exports a backup to the picked uri, anything else reads one from it
    public final int mode;
    public final CoroutineScope contextScope;
    public final Context context;
    public final PluginManager pluginManager;
    public final d0_2 stateHolder;

    /**
     * Which constructor is used fixes the mode. This one sets 1 (read), the other sets 0 (export).
     * The two differ only in parameter order.
     */
    public UriPickHandler(d_2 scopeContext0, Context context0, PluginManager t0, d0_2 mutableState20) {
        this.mode = 1;
        this.contextScope = scopeContext0;
        this.context = context0;
        this.pluginManager = t0;
        this.stateHolder = mutableState20;
    }

    public UriPickHandler(d_2 scopeContext0, PluginManager t00, d0_2 mutableState20, Context context0) {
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
                // A null uri launches nothing, and Unit is still returned.
                if(uri0 != null) {
                    // The state holder, context and manager are handed to the launched action.
                    // This handler keeps no result.
                    A_2.r(this.contextScope, null, null, new ExportBackupAction(this.stateHolder, null, this.context, uri0, this.pluginManager), 3);
                }
                return Unit.INSTANCE;
            }
            default: {
                Uri uri1 = (Uri)object0;
                if(uri1 != null) {
                    A_2.r(this.contextScope, null, null, new ReadBackupAction(this.stateHolder, null, this.context, uri1, this.pluginManager), 3);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
