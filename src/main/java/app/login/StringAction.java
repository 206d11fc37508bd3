/*
 * Zero-argument action that passes its stored string to its stored Function1. Both switch branches
 * do the same thing, so mode does not change the outcome.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class StringAction implements Function0 {

    public final int mode;

    public final Function1 callback;

    public final String text;

    /**
     * Parameter order is mode, text, callback, which differs from the field order.
     */
    public StringAction(int mode, String text, Function1 callback) {
        super();
        this.mode = mode;
        this.callback = callback;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        switch(this.mode) {
            case 0:
                this.callback.invoke(this.text);
                return Unit.INSTANCE;
            default:
                this.callback.invoke(this.text);
                return Unit.INSTANCE;
        }
    }
}
