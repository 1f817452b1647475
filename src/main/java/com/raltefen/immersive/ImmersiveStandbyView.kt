package com.raltefen.immersive

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/**
 * Standby stage shown while no performance is live: a dark stage with a slowly pulsing spotlight
 * and a centred title over a subtitle. The pulse runs only while the view is attached.
 */
class ImmersiveStandbyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var title = ""
    private var subtitle = ""
    private var pulse = 0f
    private val density = resources.displayMetrics.density
    private val spotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; textSize = 22 * density; typeface = Typeface.DEFAULT_BOLD
    }
    private val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(255, 90, 90); textAlign = Paint.Align.CENTER; textSize = 13 * density
    }
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 2400; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
        addUpdateListener { pulse = it.animatedValue as Float; invalidate() }
    }

    fun setTitle(value: String) { title = value; invalidate() }

    fun setSubtitle(value: String) { subtitle = value; invalidate() }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); animator.start() }

    override fun onDetachedFromWindow() { animator.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.rgb(10, 6, 10))
        val cx = width / 2f
        val cy = height / 2f
        val radius = (maxOf(width, height) / 2f) * (0.6f + 0.3f * pulse)
        if (radius > 0f) {
            spotPaint.shader = RadialGradient(cx, cy, radius, Color.argb(150, 200, 20, 30), Color.TRANSPARENT, Shader.TileMode.CLAMP)
            canvas.drawCircle(cx, cy, radius, spotPaint)
        }
        canvas.drawText(title, cx, cy, titlePaint)
        canvas.drawText(subtitle, cx, cy + 24 * density, subtitlePaint)
    }
}
