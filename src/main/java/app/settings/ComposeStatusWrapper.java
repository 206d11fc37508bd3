/*
 * Composable lambda that redraws HomeScreen with the plugin manager and the done, cancel and error
 * callbacks it captured. The composer comes from the first argument, and the second argument is
 * not read.
 */
package app.settings;

import app.plugin.PluginManager;
import core.Unit;
import functions.Callback;
import functions.Function2;
import kotlin.jvm.functions.Function1;
import runtime.BitMaskUtils;
import runtime.Composer;

/**
 * Lambda: Handles invocations of settings composables.
 */
public final class ComposeStatusWrapper implements Function2 {
    public final PluginManager repository;
    public final Callback onDone;
    public final Callback onCancel;
    public final Function1 onError;
    public final int flags;
    public final int mode;

    public ComposeStatusWrapper(
            PluginManager repository,
            Callback onDone,
            Callback onCancel,
            Function1 onError,
            int flags,
            int mode
    ) {
        this.mode = mode;
        this.repository = repository;
        this.onDone = onDone;
        this.onCancel = onCancel;
        this.onError = onError;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The flags have their lowest bit forced on before BitMaskUtils.updateChangedFlags. For
        // example, flags 2 become updateChangedFlags(3).
        CompanionComposablesKt.HomeScreen(
                repository,
                onDone,
                onCancel,
                onError,
                (Composer) obj,
                BitMaskUtils.updateChangedFlags(flags | 1)
        );
        return Unit.INSTANCE;
    }
}
