/*
 * Continuation for AgeSection.installSkin: when resumed, invokeSuspend stores the result, sets the
 * sign bit of resumeLabel, and calls installSkin again with itself as the only non-null argument.
 */
package app.login;

import W2.d_2;
import Y2.c_2;
import app.onboarding.AgeSection;
import app.plugin.PluginManager;

public final class SuspendContinuation extends c_2 {
    public int resumeLabel;
    public Object callerState;
    public Object callerArgs;
    public PluginManager flowHandle;
    public boolean savedFlag;
    public Object resultValue;

    @Override
    public final Object invokeSuspend(Object result) {
        // The result is stored before re-entry; for example, a label of 1 then becomes -2147483647
        // and still keeps 1 in its low bits.
        this.resultValue = result;
        // The sign bit tells the suspend function that it is being resumed.
        this.resumeLabel |= Integer.MIN_VALUE;
        // Whatever installSkin returns, a suspend marker or a final value, is passed back
        // unchanged to the caller of invokeSuspend.
        return AgeSection.installSkin(null, null, null, this);
    }

    public SuspendContinuation(d_2 continuation) {
        super(continuation);
    }
}
