/*
 * Draws a white outlined padlock that scales with its bounds: an arc and two side lines form the
 * shackle, and a rounded rectangle forms the body. The stroke width and corner radius are scaled
 * by the density passed in, and sizePx is reported as both intrinsic sizes. Alpha and colour
 * filter changes go straight to the shared Paint.
 */
package com.cyratix.app

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class WhiteLockOutlineDrawable(private val density: Float, private val sizePx: Int) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.8f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.WHITE
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun draw(canvas: Canvas) {
        val w = bounds.width().toFloat()
        val h = bounds.height().toFloat()
        val cx = bounds.left + w / 2f

        // 1. Draw Clean White Lock Shackle (U-shaped)
        val shackleW = w * 0.24f
        val shackleTopY = bounds.top + h * 0.12f
        val shackleRect = RectF(
            cx - shackleW, shackleTopY,
            cx + shackleW, shackleTopY + shackleW * 2f
        )

        // Android measures angles clockwise from 3 o'clock, so starting at 180° and sweeping 180°
        // draws the top half of the oval. For 100×100 bounds, the oval spans x 26–74 and y 12–60.
        canvas.drawArc(shackleRect, 180f, 180f, false, paint)

        // 2. Draw shackle sides connecting to lock body
        canvas.drawLine(cx - shackleW, shackleRect.centerY(), cx - shackleW, bounds.top + h * 0.44f, paint)
        canvas.drawLine(cx + shackleW, shackleRect.centerY(), cx + shackleW, bounds.top + h * 0.44f, paint)

        // 3. Draw clean white lock body outline
        val bodyTopY = bounds.top + h * 0.44f
        // With 100×100 bounds, the body spans x 16–84 and y 44–90, which is wider than the
        // shackle, whose x span is 26–74.
        val bodyRect = RectF(
            bounds.left + w * 0.16f,
            bodyTopY,
            bounds.right - w * 0.16f,
            bounds.bottom - h * 0.10f
        )

        canvas.drawRoundRect(bodyRect, 2.5f * density, 2.5f * density, paint)
    }

    override fun getIntrinsicWidth(): Int = sizePx
    override fun getIntrinsicHeight(): Int = sizePx
}
