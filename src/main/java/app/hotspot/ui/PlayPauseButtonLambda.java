package app.hotspot.ui;

import material.Icon;

import runtime.Composer;
import runtime.MutableState;
import runtime.SettableState;

import app.ui.AppComposables;

/**
 * Play or pause icon content. The icon and its description both follow isPlaying, so a playing
 * state shows the pause icon.
 */
public final class PlayPauseButtonLambda implements lambdas.Function2 {
    public final long tint;
    public final SettableState isPlaying;

    public PlayPauseButtonLambda(long tint, SettableState isPlaying) {
        this.tint = tint;
        this.isPlaying = isPlaying;
    }

    @Override // lambdas.Function2
    public final Object invoke(Object composerObject, Object changedObject) {
        Composer composer = (Composer) composerObject;
        // Low two bits equal to 2 with a skipping composer means nothing changed, so drawing is
        // skipped.
        if ((((Number) changedObject).intValue() & 3) == 2 && composer.isSkipping()) {
            composer.skipToGroupEnd();
        } else {
            MutableState mutableState = this.isPlaying;
            Icon.drawIcon(((Boolean) mutableState.getValue()).booleanValue() ? AppComposables.getPauseIcon() : AppComposables.getPlayArrowIcon(), ((Boolean) mutableState.getValue()).booleanValue() ? "\u6682\u505c" : "\u64ad\u653e", null, this.tint, composer, 0, 4);
        }
        return core.Unit.INSTANCE;
    }
}
