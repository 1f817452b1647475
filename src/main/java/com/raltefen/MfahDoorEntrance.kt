/*
 * Shows a full-screen door animation over the activity's content view and then starts a
 * destination activity. The overlay holds a dimmed scene, two door halves split by a glowing seam,
 * and a prompt that fades in later. One finish runnable is shared by a tap on the overlay and a
 * main-looper delay, and the committed flag lets only the first run start the activity. The busy
 * flag allows one overlay at a time and is cleared only by cleanup, which cancels the pending
 * runnable and animations and detaches the overlay. If system animations are off, the destination
 * starts at once.
 */
package com.raltefen

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Full-screen threshold animation for the three main portals. The two halves of
 * the door artwork swing open over the scene, then the destination is launched
 * once the animation has run its full duration (or immediately on tap).
 */
class MfahDoorEntrance(private val activity: AppCompatActivity) {

    /**
     * Selects the drawable set and the accent colour; all three kinds currently share a 3400 ms
     * duration.
     */
    enum class Kind { CINEMA, MOBILE, NAVIGATOR }

    /**
     * The delayed finish runs on the UI thread, and cleanup removes it through finishAction.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var overlay: FrameLayout? = null
    private var finishAction: Runnable? = null
    private var busy = false
    /**
     * Set once a launch begins or cancel is called, and the layout callback checks it to skip
     * animation setup.
     */
    private var committed = false

    fun open(kind: Kind, destination: Class<out Activity>) {
        // Returns silently while an overlay is active or the activity is ending, so repeated taps
        // never stack overlays.
        if (busy || activity.isFinishing || activity.isDestroyed) return
        busy = true
        committed = false

        val root = activity.findViewById<ViewGroup>(android.R.id.content)
        val layer = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            // Being clickable keeps touches from reaching the views underneath and lets a tap run
            // finish.
            isClickable = true
            isFocusable = true
            contentDescription =
                "MFAH ${kind.name.lowercase()} opening; tap to enter"
            // High elevation draws the overlay above sibling content that has its own elevation.
            elevation = dp(100).toFloat()
        }
        overlay = layer
        root.addView(layer, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        val sceneRes: Int
        val leftRes: Int
        val rightRes: Int
        val durationMs: Long
        when (kind) {
            Kind.CINEMA -> {
                sceneRes = R.drawable.mfah_door_cinema_scene
                leftRes = R.drawable.mfah_door_cinema_left
                rightRes = R.drawable.mfah_door_cinema_right
                durationMs = 3400L
            }
            Kind.MOBILE -> {
                sceneRes = R.drawable.mfah_door_mobile_scene
                leftRes = R.drawable.mfah_door_mobile_left
                rightRes = R.drawable.mfah_door_mobile_right
                durationMs = 3400L
            }
            Kind.NAVIGATOR -> {
                sceneRes = R.drawable.mfah_door_navigator_scene
                leftRes = R.drawable.mfah_door_navigator_left
                rightRes = R.drawable.mfah_door_navigator_right
                durationMs = 3400L
            }
        }

        val scene = ImageView(activity).apply {
            setImageResource(sceneRes)
            scaleType = ImageView.ScaleType.CENTER_CROP
            // The scene starts dim and zoomed to 108%, and the animation brings it to full opacity
            // and normal scale over durationMs.
            alpha = 0.22f
            scaleX = 1.08f
            scaleY = 1.08f
        }
        layer.addView(scene, FrameLayout.LayoutParams(-1, -1))

        // The two door halves; the centred seam covers the join between them.
        val left = ImageView(activity).apply {
            setImageResource(leftRes)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.BLACK)
        }
        val right = ImageView(activity).apply {
            setImageResource(rightRes)
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.BLACK)
        }
        // Both halves start at full width, and their real widths are set once the layer has been
        // measured.
        val leftLayout = FrameLayout.LayoutParams(-1, -1, Gravity.LEFT)
        val rightLayout = FrameLayout.LayoutParams(-1, -1, Gravity.RIGHT)
        layer.addView(left, leftLayout)
        layer.addView(right, rightLayout)

        // Gold for CINEMA, blue for the other kinds.
        val accent = if (kind == Kind.CINEMA) Color.rgb(255, 193, 85) else Color.rgb(72, 202, 255)
        val seam = View(activity).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.TRANSPARENT, accent, Color.WHITE, accent, Color.TRANSPARENT)
            )
            alpha = 0.92f
        }
        val seamLayout = FrameLayout.LayoutParams(dp(9), -1, Gravity.CENTER_HORIZONTAL)
        layer.addView(seam, seamLayout)

        val prompt = TextView(activity).apply {
            text = "TAP TO ENTER"
            setTextColor(Color.WHITE)
            textSize = 12f
            letterSpacing = 0.22f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            gravity = Gravity.CENTER
            alpha = 0f
            setShadowLayer(dp(7).toFloat(), 0f, 0f, Color.BLACK)
        }
        val promptLayout = FrameLayout.LayoutParams(-1, dp(56), Gravity.BOTTOM)
        layer.addView(prompt, promptLayout)

        val finish = Runnable {
            // A second run, such as the timer firing after a tap, lands here and removes the
            // overlay through cancel.
            if (committed || activity.isFinishing || activity.isDestroyed) {
                cancel()
                return@Runnable
            }
            committed = true
            try {
                activity.startActivity(Intent(activity, destination))
                // The overlay stays up for 1.5 s while the new activity appears, and the identity
                // check skips cleanup if overlay now refers to another layer.
                layer.postDelayed({ if (overlay === layer) cleanup() }, 1500L)
            } catch (error: Exception) {
                cleanup()
                // Cleanup runs before the rethrow, so the caller gets the failure with no overlay
                // left behind.
                throw error
            }
        }
        finishAction = finish
        layer.setOnClickListener { finish.run() }

        // Falls back to a scale of 1 if the setting cannot be read.
        val systemScale = try {
            Settings.Global.getFloat(activity.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        } catch (_: Exception) {
            1f
        }
        // A scale of zero or less means animations are disabled, so the overlay is skipped and the
        // activity starts directly.
        if (systemScale <= 0f) {
            finish.run()
            return
        }

        // Posting defers this work until after layout, when the layer's width and height are
        // known.
        layer.post {
            if (overlay !== layer || committed) return@post

            // For a 1081 px layer, halfWidth is 540 and the right half gets 541, so no pixel
            // column is lost. A zero width is coerced to 1.
            val halfWidth = (layer.width / 2).coerceAtLeast(1)
            leftLayout.width = halfWidth
            rightLayout.width = layer.width - halfWidth
            left.layoutParams = leftLayout
            right.layoutParams = rightLayout
            // Each half pivots on its outer edge so it swings like a hinged door.
            left.pivotX = 0f
            right.pivotX = rightLayout.width.toFloat()
            left.pivotY = layer.height * 0.5f
            right.pivotY = layer.height * 0.5f
            // A large camera distance limits perspective distortion while the halves rotate.
            left.cameraDistance = dp(12000).toFloat()
            right.cameraDistance = dp(12000).toFloat()

            val interpolator = AccelerateDecelerateInterpolator()
            val openDelay = 250L
            // The halves finish at 250 + 2600 = 2850 ms, before the 3400 ms launch.
            val openTravel = 2600L

            scene.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(durationMs)
                .setInterpolator(interpolator)
                .start()

            seam.animate()
                .alpha(0f)
                .scaleX(0.2f)
                .setStartDelay(openDelay)
                .setDuration(openTravel)
                .start()

            // Each half turns 83 degrees, slides outward by 37% of halfWidth (about 200 px for
            // 540), and fades out.
            left.animate()
                .rotationY(-83f)
                .translationX(-halfWidth * 0.37f)
                .alpha(0f)
                .setStartDelay(openDelay)
                .setDuration(openTravel)
                .setInterpolator(interpolator)
                .start()

            right.animate()
                .rotationY(83f)
                .translationX(halfWidth * 0.37f)
                .alpha(0f)
                .setStartDelay(openDelay)
                .setDuration(openTravel)
                .setInterpolator(interpolator)
                .start()

            // The prompt fades in at half the duration, which is 1700 ms for 3400.
            prompt.animate()
                .alpha(0.90f)
                .setStartDelay(durationMs / 2)
                .setDuration(300L)
                .start()

            // The launch runs after the full duration unless a tap has already run finish.
            handler.postDelayed(finish, durationMs)
        }
    }

    /**
     * Does nothing when idle. Otherwise it marks the run committed and tears down the overlay.
     */
    fun cancel() {
        if (!busy) return
        committed = true
        cleanup()
    }

    private fun cleanup() {
        // The same Runnable instance that was posted must be removed, or the launch would still
        // fire.
        finishAction?.let(handler::removeCallbacks)
        finishAction = null
        overlay?.let { layer ->
            for (index in 0 until layer.childCount) {
                layer.getChildAt(index).animate().cancel()
            }
            (layer.parent as? ViewGroup)?.removeView(layer)
        }
        overlay = null
        busy = false
    }

    /**
     * Rounds to the nearest pixel, so at density 2.75, 9 dp gives 24.75 + 0.5 = 25.25, which
     * becomes 25.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
