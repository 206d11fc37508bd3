/*
 * Text span that paints characters with a fixed alpha and a shader taken from a derived state.
 * Implementing UpdateAppearance marks the span as changing only how text is drawn, not its layout.
 * The shader comes from derivedStateOf over a lambda bound to this instance, and a size state is
 * kept alongside it.
 */
package app.text2;

import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import foundation.DispatchLambda;

import geometry.Size;

import graphics.ShaderSource;

import runtime.BitMaskUtils;
import runtime.ComposeMarker;
import runtime.ComputedState;
import runtime.IntrinsicMeasurable;

import text.PaintUtils;

public final class GradientTextStyle extends CharacterStyle implements UpdateAppearance {
    public final float alpha;
    public final ComputedState shaderState;
    public final IntrinsicMeasurable sizeState;
    public final ShaderSource palette;

    public GradientTextStyle(ShaderSource shaderSource, float alpha) {
        this.palette = shaderSource;
        this.alpha = alpha;
        this.sizeState = BitMaskUtils.stateOf(new Size(9205357640488583168L), ComposeMarker.policy);
        this.shaderState = BitMaskUtils.derivedStateOf(new DispatchLambda(14, this));
    }

    @Override // android.text.style.CharacterStyle
    public final void updateDrawState(TextPaint textPaint) {
        // Alpha is set on the paint before the shader. The shader value is read at every draw, so
        // a newly derived shader is used on the next draw.
        PaintUtils.setAlpha(textPaint, this.alpha);
        textPaint.setShader((Shader) this.shaderState.getValue());
    }
}
