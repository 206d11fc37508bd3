/*
 * Two-argument callback that calls h3.a_2.c with the captured phase, event callback, theme and
 * enabled flag, taking the composer from its first argument and ignoring the second.
 */
package app.voice;

import K.d_2;
import K.q_2;

import app.assistant.AssistantPhase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class StatusSyncLambda implements Function2 {
    public final boolean enabled;
    public final int flags;
    public final int mask;
    public final Function0 onEvent;
    public final AssistantPhase status;
    public final W.o_2 theme;

    public StatusSyncLambda(AssistantPhase status, Function0 onEvent, W.o_2 theme, boolean z, int i, int i2) {
        this.status = status;
        this.onEvent = onEvent;
        this.theme = theme;
        this.enabled = z;
        this.flags = i;
        this.mask = i2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q_2 composer = (q_2) obj;
        // Only flags has its lowest bit forced on; mask is passed exactly as stored.
        h3.a_2.c(this.status, this.onEvent, this.theme, this.enabled, composer, d_2.b0(this.flags | 1), this.mask);
        return Unit.INSTANCE;
    }
}
