package app.hotspot.ui;

import material.Icon;

import widgets.SurfaceKt;

import runtime.Composer;
import runtime.PathBuilder;

import app.ui.AppComposables;

import graphics.Color;
import graphics.SolidColor;

import vector.ImageVectorBuilder;
import vector.PainterHolder;
import vector.VectorDefaults;

/**
 * Icon content chosen by kind. 0 draws the stop icon and any other value draws the fullscreen
 * icon. Both use the captured tint.
 */
public final class ControlIconLambda implements lambdas.Function2 {
    public final int kind;
    public final long tint;

    public ControlIconLambda(long tint, int kind) {
        this.kind = kind;
        this.tint = tint;
    }

    @Override // lambdas.Function2
    public final Object invoke(Object composerObject, Object changedObject) {
        core.Unit unit = core.Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer) composerObject;
                // Low two bits equal to 2 mean no input changed. If the composer is also skipping,
                // the earlier output is reused and nothing is drawn.
                if ((((Number) changedObject).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    Icon.drawIcon(SurfaceKt.getStopIcon(), "\u505c\u6b62", null, this.tint, composer, 48, 4);
                }
                return unit;
            }
            default: {
                Composer composer = (Composer) composerObject;
                // Same skip rule as the stop branch.
                if ((((Number) changedObject).intValue() & 3) == 2 && composer.isSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    PainterHolder painterHolder = AppComposables.fullscreenIcon;
                    // The fullscreen vector is built only on first use and is stored in
                    // AppComposables.fullscreenIcon. Later calls reuse it instead of rebuilding
                    // the path.
                    if (painterHolder == null) {
                        ImageVectorBuilder imageVectorBuilder = new ImageVectorBuilder("Filled.Fullscreen", false);
                        int fillType = VectorDefaults.fillType;
                        SolidColor solidColor = new SolidColor(Color.iconFill);
                        // The path is four separate closed corner shapes spanning 5 to 19 on both
                        // axes. Each one starts with moveTo and ends with close, so the corners
                        // never join.
                        PathBuilder pathBuilder = new PathBuilder(2);
                        // First corner as an example: from (7,14) left to (5,14), down 5 to y=19,
                        // right 5 to x=10, up 2 to y=17, back to (7,17), then up 3 to close.
                        pathBuilder.moveTo(7.0f, 14.0f);
                        pathBuilder.lineTo(5.0f, 14.0f);
                        pathBuilder.verticalLineToRelative(5.0f);
                        pathBuilder.horizontalLineToRelative(5.0f);
                        pathBuilder.verticalLineToRelative(-2.0f);
                        pathBuilder.lineTo(7.0f, 17.0f);
                        pathBuilder.verticalLineToRelative(-3.0f);
                        pathBuilder.close();
                        pathBuilder.moveTo(5.0f, 10.0f);
                        pathBuilder.horizontalLineToRelative(2.0f);
                        pathBuilder.lineTo(7.0f, 7.0f);
                        pathBuilder.horizontalLineToRelative(3.0f);
                        pathBuilder.lineTo(10.0f, 5.0f);
                        pathBuilder.lineTo(5.0f, 5.0f);
                        pathBuilder.verticalLineToRelative(5.0f);
                        pathBuilder.close();
                        pathBuilder.moveTo(17.0f, 17.0f);
                        pathBuilder.horizontalLineToRelative(-3.0f);
                        pathBuilder.verticalLineToRelative(2.0f);
                        pathBuilder.horizontalLineToRelative(5.0f);
                        pathBuilder.verticalLineToRelative(-5.0f);
                        pathBuilder.horizontalLineToRelative(-2.0f);
                        pathBuilder.verticalLineToRelative(3.0f);
                        pathBuilder.close();
                        pathBuilder.moveTo(14.0f, 5.0f);
                        pathBuilder.verticalLineToRelative(2.0f);
                        pathBuilder.horizontalLineToRelative(3.0f);
                        pathBuilder.verticalLineToRelative(3.0f);
                        pathBuilder.horizontalLineToRelative(2.0f);
                        pathBuilder.lineTo(19.0f, 5.0f);
                        pathBuilder.horizontalLineToRelative(-5.0f);
                        pathBuilder.close();
                        ImageVectorBuilder.addPath(imageVectorBuilder, pathBuilder.nodes, solidColor);
                        painterHolder = imageVectorBuilder.build();
                        AppComposables.fullscreenIcon = painterHolder;
                    }
                    Icon.drawIcon(painterHolder, "\u5168\u5c4f", null, this.tint, composer, 48, 4);
                }
                return unit;
            }
        }
    }
}
