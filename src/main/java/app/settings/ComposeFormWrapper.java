/*
 * Composable lambda that re-invokes GatewayScreen with a member profile, seven callbacks and an
 * error callback captured at construction. Both branches of invoke make the identical call, so
 * mode does not change what is drawn. The composer comes from the first argument, and the second
 * argument is not read.
 */
package app.settings;

import app.member.MemberState;
import core.Unit;
import functions.Callback;
import functions.Function2;
import kotlin.jvm.functions.Function1;
import runtime.BitMaskUtils;
import runtime.Composer;

/**
 * Lambda: Describes callback wiring for settings composable requests.
 */
public final class ComposeFormWrapper implements Function2 {
    public final int mode;
    public final MemberState profile;
    /**
     * The seven callbacks reach GatewayScreen in the order A through G. Swapping two constructor
     * arguments therefore changes which GatewayScreen parameter each one fills.
     */
    public final Callback actionA;
    public final Callback actionB;
    public final Callback actionC;
    public final Callback actionD;
    public final Callback actionE;
    public final Callback actionF;
    public final Callback actionG;
    public final Function1 onError;
    public final int flags;

    public ComposeFormWrapper(
            MemberState profile,
            Callback actionA,
            Callback actionB,
            Callback actionC,
            Callback actionD,
            Callback actionE,
            Callback actionF,
            Callback actionG,
            Function1 onError,
            int flags,
            int mode
    ) {
        this.mode = mode;
        this.profile = profile;
        this.actionA = actionA;
        this.actionB = actionB;
        this.actionC = actionC;
        this.actionD = actionD;
        this.actionE = actionE;
        this.actionF = actionF;
        this.actionG = actionG;
        this.onError = onError;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (mode) {
            case 0: {
                // The captured flags have their lowest bit forced on before
                // BitMaskUtils.updateChangedFlags. For example, flags 0 are passed as
                // updateChangedFlags(1).
                CompanionComposablesKt.GatewayScreen(
                        profile,
                        actionA,
                        actionB,
                        actionC,
                        actionD,
                        actionE,
                        actionF,
                        actionG,
                        onError,
                        (Composer) obj,
                        BitMaskUtils.updateChangedFlags(flags | 1)
                );
                return Unit.INSTANCE;
            }
            default: {
                // This call is the same as in mode 0, so any mode value reaches GatewayScreen with
                // the same arguments and flags.
                CompanionComposablesKt.GatewayScreen(
                        profile,
                        actionA,
                        actionB,
                        actionC,
                        actionD,
                        actionE,
                        actionF,
                        actionG,
                        onError,
                        (Composer) obj,
                        BitMaskUtils.updateChangedFlags(flags | 1)
                );
                return Unit.INSTANCE;
            }
        }
    }
}
