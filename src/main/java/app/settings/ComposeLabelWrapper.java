/*
 * Composable lambda that re-invokes crossfadeTransition with a title, subtitle, millisecond
 * duration and modifier captured at construction, using the composer from the first argument.
 */
package app.settings;

import core.Unit;
import functions.Function2;
import modifier.Modifier2;
import runtime.BitMaskUtils;
import runtime.Composer;

/**
 * Lambda: Callable wrapper for settings composables.
 */
public final class ComposeLabelWrapper implements Function2 {
    public final String title;
    public final String subtitle;
    public final int flags;
    public final Modifier2 style;

    public ComposeLabelWrapper(
            String title,
            String subtitle,
            long durationMillis,
            Modifier2 style,
            int flags
    ) {
        this.title = title;
        this.subtitle = subtitle;
        this.durationMillis = durationMillis;
        this.style = style;
        this.flags = flags;
    }

    /**
     * This field is declared after the constructor but is still assigned there like the other
     * final fields. It is passed to crossfadeTransition unchanged.
     */
    public final long durationMillis;

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The lowest bit of flags is set before BitMaskUtils.updateChangedFlags, so flags 4 become
        // updateChangedFlags(5).
        CompanionComposablesKt.crossfadeTransition(title, subtitle, durationMillis, style, (Composer) obj, BitMaskUtils.updateChangedFlags(flags | 1));
        return Unit.INSTANCE;
    }
}
