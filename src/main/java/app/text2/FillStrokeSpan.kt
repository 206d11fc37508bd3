package app.text2

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import d0.L_2
import f0.e_2
import f0.g_2
import f0.h_2

/**
 * Applies the fill or stroke settings held in paintStyle to the text paint each time the span is
 * drawn; other style values leave the paint unchanged.
 */
class FillStrokeSpan(val paintStyle: e_2) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(tp: TextPaint?) {
        if (tp == null) return
        when (val s = paintStyle) {
            g_2.a -> tp.style = Paint.Style.FILL
            is h_2 -> {
                tp.style = Paint.Style.STROKE
                tp.strokeWidth = s.a
                tp.strokeMiter = s.b
                // Join and cap codes outside 0..2 fall back to MITER and BUTT.
                tp.strokeJoin = when {
                    L_2.s(s.d, 0) -> Paint.Join.MITER
                    L_2.s(s.d, 1) -> Paint.Join.ROUND
                    L_2.s(s.d, 2) -> Paint.Join.BEVEL
                    else -> Paint.Join.MITER
                }
                tp.strokeCap = when {
                    L_2.r(s.c, 0) -> Paint.Cap.BUTT
                    L_2.r(s.c, 1) -> Paint.Cap.ROUND
                    L_2.r(s.c, 2) -> Paint.Cap.SQUARE
                    else -> Paint.Cap.BUTT
                }
                // Clears any path effect already on the paint so the stroke draws solid.
                tp.pathEffect = null
            }
            else -> {}
        }
    }
}
