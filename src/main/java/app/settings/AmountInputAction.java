/*
 * Callback that acts on an entered amount in one of three ways, picked by mode. Modes 0 and 1
 * clear the text state and write the amount, boxed as a Double, into a target MutableState. Mode 2
 * changes no state and only sends one of three fixed messages to a Function1 callback. The first
 * constructor lets the caller choose the mode, while the second always stores 2.
 */
package app.settings;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Lambda: Callback bridging user interactions to settings logic.
 */
public final class AmountInputAction implements Function0<Unit> {
    /**
     * Any value other than 0 or 1 takes the message branch in invoke.
     */
    public final int mode;
    public final double amount;
    public final MutableState textState;
    /**
     * For modes 0 and 1, target must be a MutableState; for mode 2 it must be a Function1. Any
     * other pairing fails its cast in invoke.
     */
    public final Object target;

    public AmountInputAction(
            double amount,
            MutableState textState,
            MutableState target,
            int mode
    ) {
        this.mode = mode;
        this.amount = amount;
        this.textState = textState;
        this.target = target;
    }

    public AmountInputAction(
            Function1 target,
            double amount,
            MutableState textState
    ) {
        this.mode = 2;
        this.target = target;
        this.amount = amount;
        this.textState = textState;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        switch (mode) {
            case 0: {
                // The text state is cleared before the amount is stored in the target, and both
                // writes happen within the same call.
                textState.setValue("");
                ((MutableState) target).setValue(Double.valueOf(amount));
                return unit;
            }
            case 1: {
                textState.setValue("");
                ((MutableState) target).setValue(Double.valueOf(amount));
                return unit;
            }
            default: {
                // The format message is chosen only when the text is non-blank and does not parse
                // as a double. For example, "12a" gets it, but blank text falls through to the
                // check on the stored amount field rather than on the text.
                boolean hasText = !StringsKt.isBlank((String) textState.getValue());
                Function1 onMessage = (Function1) target;
                if (hasText && StringsKt.toDoubleOrNull((String) textState.getValue()) == null) {
                    onMessage.invoke("\u91d1\u989d\u683c\u5f0f\u4e0d\u6b63\u786e");
                } else if (amount <= 0.0) {
                    onMessage.invoke("\u8bf7\u8f93\u5165\u6709\u6548\u91d1\u989d");
                } else {
                    onMessage.invoke("\u771f\u5b9e\u652f\u4ed8\u901a\u9053\u63a5\u5165\u4e2d\uff0c\u8bf7\u5230\u5e73\u53f0 Web \u652f\u4ed8\u9875\u5b8c\u6210\u5145\u503c");
                }
                return unit;
            }
        }
    }
}
