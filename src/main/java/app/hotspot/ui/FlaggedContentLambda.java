package app.hotspot.ui;

import runtime.BitMaskUtils;
import runtime.Composer;

import app.audio.MusicPlayer;

import modifiers.Modifier;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Restart lambda for two composables that take an item, a flag and a third value. Kind 0 reads the
 * third slot as a Function1, and any other kind reads it as a Modifier.
 */
public final class FlaggedContentLambda implements lambdas.Function2 {
    public final int kind;
    public final Object items;
    public final boolean enabled;
    public final Object modifier;
    public final int changed;

    public FlaggedContentLambda(Object items, boolean enabled, Object modifier, int changed, int kind) {
        this.kind = kind;
        this.items = items;
        this.enabled = enabled;
        this.modifier = modifier;
        this.changed = changed;
    }

    @Override // lambdas.Function2
    public final Object invoke(Object composerObject, Object changedObject) {
        int kind = this.kind;
        Composer composer = (Composer) composerObject;
        Integer changedFlags = (Integer) changedObject;
        int changed = this.changed;
        switch (kind) {
            case 0: {
                changedFlags.intValue();
                // Bit 0 is set on the stored mask before updating. The incoming flag value is
                // ignored.
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                // items must be a List here but a MusicPlayer in the other case.
                HotspotPanelKt.HotList((List) this.items, this.enabled, (Function1) this.modifier, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
            default: {
                changedFlags.intValue();
                int updatedFlags = BitMaskUtils.updateChangedFlags(changed | 1);
                HotspotPanelKt.TrendChart((MusicPlayer) this.items, this.enabled, (Modifier) this.modifier, composer, updatedFlags);
                return core.Unit.INSTANCE;
            }
        }
    }
}
