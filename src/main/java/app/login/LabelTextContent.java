/*
 * Emits caller-supplied text in one of two styles chosen by kind. Kind 0 emits it with
 * textSecondary passed through u_2.b with 0.6f, and any other kind emits it with 0L as the color
 * argument; both branches run the skip check first and return E.a.
 */
package app.login;

import H.l1_2;
import K.q_2;
import S2.E;
import d0.u_2;
import f3.d_2;
import theme.ThemeColors;

public final class LabelTextContent implements d_2 {
    public final int kind;
    public final String text;

    /**
     * The parameters come as text then kind, the reverse of the field order, so check the order at
     * each call site.
     */
    public LabelTextContent(String text, int kind) {
        this.kind = kind;
        this.text = text;
    }

    @Override
    public final Object invoke(Object composerObj, Object changedObj) {
        int kind = this.kind;
        String text = this.text;
        q_2 composer = (q_2) composerObj;
        switch (kind) {
            case 0:
                // Skip when nothing changed and the composer allows skipping.
                if ((((Number) changedObj).intValue() & 3) == 2 && composer.E()) {
                    composer.T();
                } else {
                    long dimmedColor = u_2.b(ThemeColors.textSecondary, 0.6f);
                    l1_2.b(text, null, dimmedColor, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066);
                }
                return E.a;
            // Any kind other than 0, for example 1 or -1, takes this branch.
            default:
                if ((((Number) changedObj).intValue() & 3) == 2 && composer.E()) {
                    composer.T();
                } else {
                    l1_2.b(text, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070);
                }
                return E.a;
        }
    }
}
