/*
 * Holds a label string, a boolean, a callback and a change mask, and on invoke forwards them with
 * the composer to one of two AppComposables functions picked by $kind: 0 gives loginOptionButton,
 * any other value gives clickableLabel.
 */
package app.settings;

import K.d_2;
import K.q_2;
import S2.E;
import f3.a_2;
import app.ui.AppComposables;

public final class ContentLambda implements f3.d_2 {
    public final int $changed;
    public final a_2 $modifier;
    public final boolean $$default;
    public final int $kind;
    public final String $text;

    /**
     * The last argument, not the first, becomes $kind and so decides which function invoke calls.
     */
    public ContentLambda(String str, boolean z, a_2 callback, int i, int i2) {
        this.$kind = i2;
        this.$text = str;
        this.$$default = z;
        this.$modifier = callback;
        this.$changed = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.$kind;
        // obj must be the composer and obj2 an Integer; any other type throws ClassCastException
        // before anything is drawn.
        q_2 composer = (q_2) obj;
        ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                String str = this.$text;
                boolean z = this.$$default;
                a_2 callback = this.$modifier;
                // The stored mask gets its lowest bit set before d_2.b0, so a stored 4 is passed
                // as 5.
                AppComposables.loginOptionButton(str, z, callback, composer, d_2.b0(this.$changed | 1));
                return E.a;
            default:
                String str2 = this.$text;
                boolean z2 = this.$$default;
                a_2 callback2 = this.$modifier;
                AppComposables.clickableLabel(str2, z2, callback2, composer, d_2.b0(this.$changed | 1));
                return E.a;
        }
    }
}
