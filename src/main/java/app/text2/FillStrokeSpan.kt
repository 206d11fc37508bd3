/*
 * Applies a Compose DrawStyle to the TextPaint whenever Android draws the spanned text: Fill
 * switches the paint to fill, a Stroke copies its width, miter, join, cap and path effect, and any
 * other style leaves the paint as it was. Being an UpdateAppearance, the span changes only how
 * characters look, not their layout.
 */
package app.text2

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asAndroidPathEffect
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

class FillStrokeSpan(val paintStyle: DrawStyle) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(tp: TextPaint?) {
        // A null paint makes the call a no-op.
        if (tp == null) return
        when (val s = paintStyle) {
            // Only the style changes, so stroke width and other fields keep whatever the paint
            // held.
            Fill -> tp.style = Paint.Style.FILL
            is Stroke -> {
                tp.style = Paint.Style.STROKE
                tp.strokeWidth = s.width
                tp.strokeMiter = s.miter
                // Any join outside the three known values falls back to MITER.
                tp.strokeJoin = when {
                    s.join == StrokeJoin.Miter -> Paint.Join.MITER
                    s.join == StrokeJoin.Round -> Paint.Join.ROUND
                    s.join == StrokeJoin.Bevel -> Paint.Join.BEVEL
                    else -> Paint.Join.MITER
                }
                // Any cap outside the three known values falls back to BUTT.
                tp.strokeCap = when {
                    s.cap == StrokeCap.Butt -> Paint.Cap.BUTT
                    s.cap == StrokeCap.Round -> Paint.Cap.ROUND
                    s.cap == StrokeCap.Square -> Paint.Cap.SQUARE
                    else -> Paint.Cap.BUTT
                }
                // Applies the stroke's path effect, or clears any on the paint so the stroke draws solid.
                tp.pathEffect = s.pathEffect?.asAndroidPathEffect()
            }
            else -> {}
        }
    }
}
