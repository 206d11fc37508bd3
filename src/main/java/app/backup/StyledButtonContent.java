/*
 * Passes the stored onClick to r0.e and chooses the PanelIcons field by kind. Kind 0 uses
 * infoIcon, which wraps closeButton. Kind 1 uses menuIcon, which wraps dismissButton. Any other
 * kind uses addIcon, which wraps cancel. Each branch skips the r0.e call when the low two bits of
 * the second argument are 2 and E() is true, calling only T() instead.
 */
package app.backup;

import H.r0;

import K.q_2;

import S2.Unit;

import f3.Function0;

import f3.Function2;

public final class StyledButtonContent implements Function2 {
    public final int kind;
    public final Function0 onClick;

    public StyledButtonContent(Function0 onClick, int kind) {
        this.kind = kind;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object object0, Object object1) {
        switch(this.kind) {
            case 1: {
                q_2 composer0 = (q_2)object0;
                int v = ((Number)object1).intValue();
                if((v & 3) == 2 && composer0.E()) {
                    composer0.T();
                }
                else {
                    r0.e(this.onClick, null, false, null, null, null, null, null, null, PanelIcons.menuIcon, composer0, 0x30000000, 510);
                }
                return Unit.INSTANCE;
            }
            // The default case sits between cases 1 and 0, but switch matches by value, so kind 2
            // or 5 ends here with addIcon.
            default: {
                q_2 composer1 = (q_2)object0;
                int v1 = ((Number)object1).intValue();
                if((v1 & 3) == 2 && composer1.E()) {
                    composer1.T();
                }
                else {
                    r0.e(this.onClick, null, false, null, null, null, null, null, null, PanelIcons.addIcon, composer1, 0x30000000, 510);
                }
                return Unit.INSTANCE;
            }
            case 0: {
                q_2 composer2 = (q_2)object0;
                int v2 = ((Number)object1).intValue();
                if((v2 & 3) == 2 && composer2.E()) {
                    composer2.T();
                }
                else {
                    r0.e(this.onClick, null, false, null, null, null, null, null, null, PanelIcons.infoIcon, composer2, 0x30000000, 510);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
