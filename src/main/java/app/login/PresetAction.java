/*
 * Zero-argument action that calls its stored Function1 once with a value fixed by mode. Mode 0
 * passes the Integer 0, mode 1 passes the string "energy", and mode 2 and every other mode each
 * pass their own fixed escaped string.
 */
package app.login;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class PresetAction implements Function0 {

    public final int mode;

    public final Function1 callback;

    public PresetAction(int mode, Function1 callback) {
        super();
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch(this.mode) {
            case 0:
                // Boxed Integer, so in mode 0 the callback receives a number, while the other
                // three branches pass a String.
                Integer value = 0;
                this.callback.invoke(value);
                return Unit.INSTANCE;
            case 1:
                this.callback.invoke("energy");
                return Unit.INSTANCE;
            case 2:
                this.callback.invoke("\u5206\u4EAB\u6D77\u62A5\u5DF2\u751F\u6210\uFF08\u6F14\u793A\uff09");
                return Unit.INSTANCE;
            default:
                this.callback.invoke("\u9000\u51FA\u767B\u5F55\uFF08\u6F14\u793A\uff09");
                return Unit.INSTANCE;
        }
    }
}
