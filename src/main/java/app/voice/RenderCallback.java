/*
 * Two-argument callback that calls T2.C_2.a with the captured title, phase, scale, params, onDone
 * and theme, passing the first argument on as the composer and ignoring the second.
 */
package app.voice;

import K.d_2;
import K.q_2;

import app.assistant.AssistantPhase;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import java.util.Map;

public final class RenderCallback implements Function2 {
    public final int flags;
    public final Function0 onDone;
    public final float scale;
    public final AssistantPhase status;
    public final W.o_2 theme;
    public final String title;
    public final Map params;

    public RenderCallback(String str, AssistantPhase assistantPhase, float f, Map map, Function0 callback, W.o_2 theme, int i) {
        this.title = str;
        this.status = assistantPhase;
        this.scale = f;
        this.params = map;
        this.onDone = callback;
        this.theme = theme;
        this.flags = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        q_2 composer = (q_2) obj;
        // The lowest bit of flags is forced on before the value goes through d_2.b0; for example,
        // stored flags 6 become 7.
        T2.C_2.a(this.title, this.status, this.scale, this.params, this.onDone, this.theme, composer, d_2.b0(this.flags | 1));
        return Unit.INSTANCE;
    }
}
