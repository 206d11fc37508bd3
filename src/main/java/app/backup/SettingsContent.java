/*
 * Stores every argument of AppComposables.pluginItemCard: the item, two flags, a content function,
 * three item callbacks and an o_2 value. It forwards them, together with the q_2 argument, each
 * time it is invoked.
 */
package app.backup;

import app.ui.AppComposables;

import K.d_2;

import K.q_2;

import S2.Unit;

import W.o_2;

import f3.Function2;

import kotlin.jvm.functions.Function1;

public final class SettingsContent implements Function2 {
    public final Item itemState;
    public final boolean enabled;
    public final boolean visible;
    public final Function2 content;
    public final Function1 onAccept;
    public final Function1 onReject;
    public final Function1 onChange;
    public final o_2 modifier;
    public final int changedBits;

    /**
     * The constructor takes its values in the same order that pluginItemCard receives them. Keep
     * both orders in step when adding or moving a parameter.
     */
    public SettingsContent(Item item, boolean enabled, boolean visible, Function2 content, Function1 onAccept, Function1 onReject, Function1 onChange, o_2 modifier, int changedBits) {
        this.itemState = item;
        this.enabled = enabled;
        this.visible = visible;
        this.content = content;
        this.onAccept = onAccept;
        this.onReject = onReject;
        this.onChange = onChange;
        this.modifier = modifier;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object object0, Object object1) {
        q_2 composer0 = (q_2)object0;
        ((Number)object1).intValue();
        // The second argument must be a Number, but its value is ignored. changedBits goes on with
        // bit 0 set, so 16 becomes 17.
        AppComposables.pluginItemCard(this.itemState, this.enabled, this.visible, this.content, this.onAccept, this.onReject, this.onChange, this.modifier, composer0, d_2.b0(this.changedBits | 1));
        return Unit.INSTANCE;
    }
}
