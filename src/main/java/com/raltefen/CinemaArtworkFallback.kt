/*
 * Draws a placeholder for missing artwork: it fills its bounds dark grey and centres a red title
 * above a smaller grey notice, both sized from the shorter side.
 */
package com.raltefen

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

class CinemaArtworkFallback : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        paint.color = Color.rgb(24, 24, 24)
        canvas.drawRect(bounds, paint)
        paint.textAlign = Paint.Align.CENTER
        // For 400×300 bounds the title is 30px, and the notice is then 16.5px.
        paint.textSize = minOf(bounds.width(), bounds.height()) * 0.10f
        paint.color = Color.rgb(210, 35, 45)
        // The title baseline is raised by one title height, and the notice is lowered by its own
        // height, so the two straddle the centre.
        canvas.drawText("MFAH", bounds.exactCenterX(), bounds.exactCenterY() - paint.textSize, paint)
        paint.textSize *= 0.55f
        paint.color = 0xFFCCCCCC.toInt()
        canvas.drawText("Artwork unavailable", bounds.exactCenterX(), bounds.exactCenterY() + paint.textSize, paint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }
    @Deprecated("Drawable opacity")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
