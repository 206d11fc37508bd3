/*
 * Composable lambda that draws a row from two texts, choosing the row composable by mode. Mode 0
 * uses labelValueRow from CompanionComposablesKt, mode 1 uses LabelRow, and any other value uses
 * labelValueRow from AppComposables.
 */
package app.settings;

import app.ui.AppComposables;
import core.Unit;
import functions.Function2;
import runtime.BitMaskUtils;
import runtime.Composer;

/**
 * Lambda: Supports composable wiring for list rows.
 */
public final class ComposeDispatchWrapper implements Function2 {
    public final String text1;
    public final String text2;
    public final int mode;
    public final int flags;

    /**
     * The constructor order is flags, mode, then the two texts. Whatever the mode, text1 goes
     * first and text2 second to the row composable.
     */
    public ComposeDispatchWrapper(
            int flags,
            int mode,
            String text1,
            String text2
    ) {
        this.mode = mode;
        this.text1 = text1;
        this.text2 = text2;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (mode) {
            case 0: {
                // The lowest bit of flags is set before BitMaskUtils.updateChangedFlags. For
                // example, flags 0 become updateChangedFlags(1); every branch uses the same
                // expression.
                CompanionComposablesKt.labelValueRow(text1, text2, (Composer) obj, BitMaskUtils.updateChangedFlags(flags | 1));
                return Unit.INSTANCE;
            }
            case 1: {
                CompanionComposablesKt.LabelRow(text1, text2, (Composer) obj, BitMaskUtils.updateChangedFlags(flags | 1));
                return Unit.INSTANCE;
            }
            default: {
                AppComposables.labelValueRow(text1, text2, (Composer) obj, BitMaskUtils.updateChangedFlags(flags | 1));
                return Unit.INSTANCE;
            }
        }
    }
}
