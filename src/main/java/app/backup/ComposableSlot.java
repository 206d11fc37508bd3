/*
 * Two shared instances of a two-argument function. Variant 0 draws nothing, while any other
 * variant passes a fixed title text in ThemeColors.primary to l1_2.b. PanelIcons wraps both
 * instances.
 */
package app.backup;

import H.l1_2;

import K.q_2;

import S2.Unit;

import app.theme.ThemeColors;

import f3.Function2;

public final class ComposableSlot implements Function2 {

    /**
     * defaultInstance has variant 0 and is the empty slot. titledInstance has variant 1 and falls
     * to the default branch, which shows the title.
     */
    public static final ComposableSlot defaultInstance = new ComposableSlot(0);
    public static final ComposableSlot titledInstance = new ComposableSlot(1);

    public final int variant;

    public ComposableSlot(int variant) {
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object object0, Object object1) {
        switch (variant) {
            default: {
                q_2 composer0 = (q_2)object0;
                int v = ((Number)object1).intValue();
                // If the low two bits of the second argument equal 2 and E() is true, T() is
                // called instead of drawing the text.
                if((v & 3) == 2 && composer0.E()) {
                    composer0.T();
                }
                else {
                    l1_2.b("AI 伴侣皮肤 · 管理", null, ThemeColors.primary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer0, 390, 0, 0x1FFFA);
                }
                return Unit.INSTANCE;
            }
            case 0: {
                q_2 composer1 = (q_2)object0;
                int v1 = ((Number)object1).intValue();
                // Variant 0 never draws anything, even when this guard does not hold.
                if((v1 & 3) == 2 && composer1.E()) {
                    composer1.T();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
