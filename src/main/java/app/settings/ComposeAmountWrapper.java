/*
 * Composable lambda that re-runs showPlatformOptionsPanel with the amount, rate, enabled flag,
 * modifier and callback captured at construction. Only the composer is taken from the call, and
 * the second argument is not read.
 */
package app.settings;

import core.Unit;
import functions.Callback;
import functions.Function2;
import modifier.Modifier2;
import runtime.BitMaskUtils;
import runtime.Composer;

/**
 * Lambda: Wires composable interactions for application settings.
 */
public final class ComposeAmountWrapper implements Function2 {
    public final double rate;
    public final boolean enabled;
    public final Modifier2 style;
    public final Callback onDone;
    public final int flags;
    public final double amount;

    public ComposeAmountWrapper(
            double amount,
            double rate,
            boolean enabled,
            Modifier2 style,
            Callback onDone,
            int flags
    ) {
        this.amount = amount;
        this.rate = rate;
        this.enabled = enabled;
        this.style = style;
        this.onDone = onDone;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The captured flags have their lowest bit set before BitMaskUtils.updateChangedFlags
        // processes them. For example, flags 4 become 5 before that call.
        CompanionComposablesKt.showPlatformOptionsPanel(
                amount,
                rate,
                enabled,
                style,
                onDone,
                (Composer) obj,
                BitMaskUtils.updateChangedFlags(flags | 1)
        );
        return Unit.INSTANCE;
    }
}
