/*
 * Wraps a call to AppComposables.pluginTabScreen as a two-argument function, so the screen can be
 * called again later with the same target, label, action and change bits. Every value of kind
 * leads to the same call, so kind has no effect on the result.
 */
package app.backup;

import app.plugin.PluginManager;

import app.ui.AppComposables;

import K.d_2;

import K.q_2;

import S2.Unit;

import f3.Function0;

import f3.Function2;

public final class ActionRowContent implements Function2 {
    public final int kind;
    public final PluginManager target;
    public final String label;
    public final Function0 action;
    public final int changedBits;

    public ActionRowContent(PluginManager target, String label, Function0 action, int changedBits, int kind) {
        this.kind = kind;
        this.target = target;
        this.label = label;
        this.action = action;
        this.changedBits = changedBits;
    }

    @Override
    public final Object invoke(Object value0, Object value1) {
        switch(this.kind) {
            case 0: {
                ((Number)value1).intValue();
                // The second argument is cast to Number, and a non-Number throws, but its value is
                // dropped. changedBits goes on with its lowest bit forced on, so 4 becomes 5 and 5
                // stays 5.
                AppComposables.pluginTabScreen(this.target, this.label, this.action, ((q_2)value0), d_2.b0(this.changedBits | 1));
                return Unit.INSTANCE;
            }
            case 1: {
                ((Number)value1).intValue();
                AppComposables.pluginTabScreen(this.target, this.label, this.action, ((q_2)value0), d_2.b0(this.changedBits | 1));
                return Unit.INSTANCE;
            }
            default: {
                ((Number)value1).intValue();
                AppComposables.pluginTabScreen(this.target, this.label, this.action, ((q_2)value0), d_2.b0(this.changedBits | 1));
                return Unit.INSTANCE;
            }
        }
    }
}
