/*
 * Holds two composable lambdas for playback, chosen by variant. Variant 0 draws a button whose
 * click callback is a StateSetterLambda bound to playingState and remembered across compositions.
 * Any other variant draws a play or pause icon that follows the Boolean in playingState.
 */
package app.settings;

import app.hotspot.ui.StateSetterLambda;
import app.ui.AppComposables;

import functions.Callback;
import functions.Function2;

import graphics.Color;

import lang.Unit;

import material.Buttons;
import material.Icon;

import runtime.Composer;
import runtime.ComposerEmpty;
import runtime.MutableState;
import runtime.MutableState2;

public final class PlaybackControls implements Function2 {
    public final MutableState2 playingState;
    public final int variant;

    public PlaybackControls(MutableState2 playingState, int variant) {
        this.variant = variant;
        this.playingState = playingState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        switch (this.variant) {
            case 0:
                Composer composer = (Composer) obj;
                // When the low two bits of the flags equal 2 and the composer is skipping, the
                // whole group is skipped and nothing is redrawn.
                if ((((Number) obj2).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    composer.startGroup(552982869);
                    Object remembered = composer.rememberedValue();
                    // No inputs are compared here: the callback is created only on the first
                    // composition, when nothing is remembered yet, and reused after that.
                    if (remembered == ComposerEmpty.marker) {
                        remembered = new StateSetterLambda(this.playingState, 29);
                        composer.updateRememberedValue(remembered);
                    }
                    Callback callback = (Callback) remembered;
                    composer.endGroup(false);
                    Buttons.button(callback, null, false, null, null, null, null, null, null, SettingsComposables.rowLambda17, composer, 805306374, 510);
                }
                return Unit.INSTANCE;
            default:
                Composer composer2 = (Composer) obj;
                if ((((Number) obj2).intValue() & 3) == 2 && composer2.isSkipping()) {
                    composer2.skipToGroupEnd();
                } else {
                    MutableState mutableState = this.playingState;
                    // playingState must hold a non-null Boolean. True shows the pause icon with
                    // the Chinese label for pause; false shows the play arrow with the label for
                    // play. The value is read twice, once for the icon and once for the label.
                    Icon.draw(((Boolean) mutableState.getValue()).booleanValue() ? AppComposables.getPauseIcon() : AppComposables.getPlayArrowIcon(), ((Boolean) mutableState.getValue()).booleanValue() ? "暂停" : "播放", null, Color.iconTint, composer2, 3072, 4);
                }
                return Unit.INSTANCE;
        }
    }
}
