package app.hotspot.ui;

import runtime.BitMaskUtils;
import runtime.Composer;

/**
 * Restart lambda that calls HotItemCard again with every captured argument.
 */
public final class TextLabelLambda implements lambdas.Function2 {
    public final String title;
    public final String subtitle;
    public final float fontSize;
    public final String colorHex;
    public final int maxLines;
    public final int changed;

    public TextLabelLambda(String title, String subtitle, float fontSize, String colorHex, int maxLines, int changed) {
        this.title = title;
        this.subtitle = subtitle;
        this.fontSize = fontSize;
        this.colorHex = colorHex;
        this.maxLines = maxLines;
        this.changed = changed;
    }

    @Override // lambdas.Function2
    public final Object invoke(Object composerObject, Object changedObject) {
        Composer composer = (Composer) composerObject;
        ((Integer) changedObject).intValue();
        // Only the stored mask is forwarded, with bit 0 set, so a stored 4 becomes 5.
        int updateChangedFlags = BitMaskUtils.updateChangedFlags(this.changed | 1);
        HotspotPanelKt.HotItemCard(this.title, this.subtitle, this.fontSize, this.colorHex, this.maxLines, composer, updateChangedFlags);
        return core.Unit.INSTANCE;
    }
}
