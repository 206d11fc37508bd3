/*
 * Captures five boolean-and-Function1 pairs, a PluginManager, a string with its Function1, one
 * more boolean and two ints. On invoke it forwards all but the two ints unchanged to
 * AgeSection.SettingsCards, followed by the first argument cast to K.q_2 and two ints derived from
 * startIndex and endIndex.
 */
package app.login;

import app.plugin.PluginManager;

import kotlin.jvm.functions.Function1;

public final class ToggleFormAction implements f3.d_2 {

    public final boolean enabledA;

    public final Function1 onEnabledA;

    public final boolean enabledB;

    public final Function1 onEnabledB;

    public final boolean enabledC;

    public final Function1 onEnabledC;

    public final boolean enabledD;

    public final Function1 onEnabledD;

    public final boolean enabledE;

    public final Function1 onEnabledE;

    public final PluginManager client;

    public final String label;

    public final Function1 onLabel;

    public final boolean checked;

    public final int startIndex;

    public final int endIndex;

    /**
     * The six boolean parameters share one type, as do the six Function1 parameters, so a call
     * with two of them swapped still compiles. checked is the only boolean without a callback of
     * its own, and client is stored by reference.
     */
    public ToggleFormAction(boolean enabledA, Function1 onEnabledA, boolean enabledB, Function1 onEnabledB, boolean enabledC, Function1 onEnabledC, boolean enabledD, Function1 onEnabledD, boolean enabledE, Function1 onEnabledE, PluginManager client, String label, Function1 onLabel, boolean checked, int startIndex, int endIndex) {
        super();
        this.enabledA = enabledA;
        this.onEnabledA = onEnabledA;
        this.enabledB = enabledB;
        this.onEnabledB = onEnabledB;
        this.enabledC = enabledC;
        this.onEnabledC = onEnabledC;
        this.enabledD = enabledD;
        this.onEnabledD = onEnabledD;
        this.enabledE = enabledE;
        this.onEnabledE = onEnabledE;
        this.client = client;
        this.label = label;
        this.onLabel = onLabel;
        this.checked = checked;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        K.q_2 composerState = (K.q_2) composer;
        ((Integer) changed).intValue();
        // startIndex has its low bit forced on before K.d_2.b0 (2 becomes 3), while endIndex goes
        // through K.d_2.b0 as stored. Swapping the two at construction compiles but changes both
        // derived values.
        app.onboarding.AgeSection.SettingsCards(this.enabledA, this.onEnabledA, this.enabledB, this.onEnabledB, this.enabledC, this.onEnabledC, this.enabledD, this.onEnabledD, this.enabledE, this.onEnabledE, this.client, this.label, this.onLabel, this.checked, composerState, K.d_2.b0((this.startIndex) | 1), K.d_2.b0(this.endIndex));
        return S2.E.a;
    }
}
