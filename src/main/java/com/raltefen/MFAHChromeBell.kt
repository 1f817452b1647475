/*
 * Lets the user pick one of eight bell designs and sounds, and turn notification alerts on or off,
 * then stores both in a private shared-preferences file. The saved style index drives the sound
 * resource, the notification sound URI and the drawn bell, so all of them change together once it
 * is saved. showPicker builds a dialog whose radio rows, preview and play buttons share one
 * MediaPlayer slot. BellDrawable paints each design in code, with no image files.
 */
package com.raltefen

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.Toast

object MFAHChromeBell {
    private const val PREF = "mfah_notification_customization"

    /**
     * The clamps to 0..7 used throughout assume that names, colors and soundResources each hold
     * eight entries, in the same style order.
     */
    private val names = arrayOf(
        "Royal Crown",
        "Phantom Wings",
        "Ruby Heart",
        "Legacy Star",
        "Rose Diamond",
        "Velocity Bolt",
        "Elite Shield",
        "Majesty Moon"
    )

    private val colors = intArrayOf(
        -3549471,
        -9997955,
        -2345398,
        -1459628,
        -2515553,
        -10707735,
        -5590080,
        -5997347
    )

    private val soundResources = intArrayOf(
        R.raw.mfah_bell_royal,
        R.raw.mfah_bell_phantom,
        R.raw.mfah_bell_ruby,
        R.raw.mfah_bell_legacy,
        R.raw.mfah_bell_rose,
        R.raw.mfah_bell_velocity,
        R.raw.mfah_bell_elite,
        R.raw.mfah_bell_majesty
    )

    /**
     * The index comes from style, which is already clamped, so the array lookup stays in range.
     */
    fun soundResource(context: Context): Int = soundResources[style(context)]

    /** The chosen bell as a notification channel's sound. */
    fun soundUri(context: Context): Uri = Uri.parse("android.resource://${context.packageName}/${soundResource(context)}")

    /**
     * A missing key gives style 0, and any stored value outside the range is pulled to the nearest
     * end, so a stored 9 reads as 7.
     */
    fun style(context: Context): Int =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getInt("style", 0)
            .coerceIn(0, 7)

    /**
     * Alerts count as on until the user saves the switch turned off.
     */
    fun alerts(context: Context): Boolean =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getBoolean("alerts", true)

    /**
     * Each call builds a new drawable from the style saved at that moment, so a later save does
     * not change drawables already handed out.
     */
    fun drawable(context: Context): Drawable = BellDrawable(style(context))

    /**
     * Nothing is written until SAVE is pressed, and onChange runs only after that write, so CANCEL
     * or a dismiss leaves both settings as they were.
     */
    fun showPicker(context: Context, onChange: () -> Unit) {
        val density = context.resources.displayMetrics.density
        // The one player slot is shared by the nested helpers, so at most one preview plays at a
        // time.
        var soundPlayer: MediaPlayer? = null

        fun stopSound() {
            soundPlayer?.release()
            soundPlayer = null
        }

        // The previous preview is released first, so pressing PLAY quickly does not stack sounds.
        fun playSound(selection: Int) {
            stopSound()
            try {
                // If create returns null, the apply block below is skipped and nothing plays, with
                // no toast.
                soundPlayer = MediaPlayer.create(
                    context,
                    soundResources[selection.coerceIn(0, soundResources.lastIndex)]
                )
                soundPlayer?.apply {
                    // Frees the player as soon as the clip ends instead of waiting for the dialog
                    // to close.
                    setOnCompletionListener { stopSound() }
                    start()
                }
            } catch (_: Exception) {
                // Frees any half-built player before the toast, so the slot is empty again.
                stopSound()
                Toast.makeText(context, "Sound preview unavailable", Toast.LENGTH_SHORT).show()
            }
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(density, 16), px(density, 12), px(density, 16), px(density, 8))
        }
        // The label follows the switch, but its state is read only when SAVE is pressed.
        val alertSwitch = Switch(context).apply {
            isChecked = alerts(context)
            setTextColor(Color.WHITE)
            text = if (isChecked) "Notifications ON" else "Notifications OFF"
            setOnCheckedChangeListener { _, checked ->
                text = if (checked) "Notifications ON" else "Notifications OFF"
            }
        }
        root.addView(alertSwitch)

        // Starts on the saved design, and the group's change listener below replaces it as the
        // selection moves.
        val preview = ImageView(context).apply {
            setImageDrawable(BellDrawable(style(context)))
            scaleType = android.widget.ImageView.ScaleType.FIT_CENTER
            contentDescription = "Selected chrome bell preview"
        }
        root.addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(density, 108)))

        // Radio button ids are the style index offset by 1000.
        val group = RadioGroup(context).apply radioGroup@{
            orientation = RadioGroup.VERTICAL
            for (index in names.indices) {
                val row = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                }
                val radio = RadioButton(context).apply {
                    // For example, style 3 gets id 1003, and subtracting 1000 later gives back 3.
                    id = index + 1000
                    text = names[index]
                    setTextColor(Color.WHITE)
                    // The radio sits in a row, out of the group's own reach: a tap checks it through the group.
                    setOnClickListener { this@radioGroup.check(id) }
                    setPadding(0, px(density, 3), 0, px(density, 3))
                }
                row.addView(radio, LinearLayout.LayoutParams(0, px(density, 52), 1f))

                val thumb = ImageView(context).apply {
                    setImageDrawable(BellDrawable(index))
                    contentDescription = names[index] + " bell design"
                }
                row.addView(thumb, LinearLayout.LayoutParams(px(density, 38), px(density, 42)))

                val play = Button(context).apply {
                    text = "PLAY"
                    textSize = 11f
                    isAllCaps = false
                    contentDescription = "Play " + names[index] + " notification sound"
                    setOnClickListener {
                        // Checking the row first moves the preview and makes the test button and
                        // SAVE use this design too.
                        this@radioGroup.check(index + 1000)
                        playSound(index)
                    }
                }
                row.addView(play, LinearLayout.LayoutParams(px(density, 74), px(density, 48)))
                addView(row)
            }
            // The saved style is checked before the listener is attached, so this first check does
            // not redraw the preview.
            check(style(context) + 1000)
            // Checking a radio by hand or through PLAY both arrive here. The clamp keeps an odd id
            // from indexing outside the colour table.
            setOnCheckedChangeListener { _, checkedId ->
                preview.setImageDrawable(BellDrawable((checkedId - 1000).coerceIn(0, 7)))
            }
        }

        val testButton = Button(context).apply {
            text = "TEST SELECTED BELL"
            setOnClickListener {
                // This uses the current check, which may not be saved yet. If nothing is checked,
                // the id is -1, so -1001 is clamped to 0.
                val selected = (group.checkedRadioButtonId - 1000).coerceIn(0, 7)
                playSound(selected)
            }
        }
        root.addView(testButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(density, 48)))

        // The group sits in a scroll view 300 dp tall, so its eight 52 dp rows scroll under the
        // switch, preview and test button.
        val scroll = ScrollView(context).apply {
            addView(group)
        }
        root.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, px(density, 300)))
        // The CANCEL button has no listener, so it only closes the dialog.
        val dialog = AlertDialog.Builder(context)
            .setTitle("MFAH Chrome Bell Collection")
            .setView(root)
            .setNegativeButton("CANCEL", null)
            .setPositiveButton("SAVE") { _, _ ->
                context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putInt("style", (group.checkedRadioButtonId - 1000).coerceIn(0, 7))
                    .putBoolean("alerts", alertSwitch.isChecked)
                    .apply()
                onChange()
            }
            .create()
        // Every way of closing the dialog (save, cancel or back) comes here, so no preview keeps
        // playing after it closes.
        dialog.setOnDismissListener { stopSound() }
        dialog.show()
    }

    /**
     * Rounds to the nearest pixel. At density 2.625, 12 dp is 31.5 px, plus 0.5 gives 32.
     */
    private fun px(density: Float, value: Int): Int =
        (value * density + 0.5f).toInt()

    /**
     * The style is used as an index into colors without a check. Every caller passes a clamped
     * value or a loop index from names.
     */
    private class BellDrawable(private val style: Int) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Kept apart from the paint because setting a paint colour also resets its alpha. Each
        // colour change below reapplies this value.
        private var paintAlpha = 255

        // Every shape uses a 100 by 100 grid. The translate and the scale map that grid onto the
        // bounds, and the save and restore pair keeps those changes off the caller's canvas.
        override fun draw(canvas: Canvas) {
            val b = bounds
            canvas.save()
            canvas.translate(b.left.toFloat(), b.top.toFloat())
            val scale = b.width() / 100f
            canvas.scale(scale, b.height() / 100f)
            val colour = colors[style]
            // With null positions, the five colours are spread evenly along the diagonal from
            // (10,0) to (90,100). The style colour appears twice, with the dark stop between them.
            paint.shader = LinearGradient(
                10f,
                0f,
                90f,
                100f,
                intArrayOf(Color.WHITE, colour, 0xFF30343B.toInt(), colour, Color.WHITE),
                null,
                Shader.TileMode.CLAMP
            )
            paint.style = Paint.Style.FILL
            paint.alpha = paintAlpha

            val bell = Path().apply {
                moveTo(17f, 77f)
                lineTo(27f, 66f)
                lineTo(27f, 44f)
                cubicTo(27f, 23f, 42f, 19f, 50f, 19f)
                cubicTo(67f, 19f, 73f, 32f, 73f, 44f)
                lineTo(73f, 66f)
                lineTo(83f, 77f)
                close()
            }
            canvas.drawPath(bell, paint)
            // This rounded bar below the bell body uses the same gradient paint.
            canvas.drawRoundRect(39f, 80f, 61f, 88f, 6f, 6f, paint)
            // The shader is cleared so the white arc that follows is drawn in a flat colour.
            paint.shader = null
            paint.color = Color.WHITE
            paint.alpha = paintAlpha
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            // This is a 95-degree white stroke, starting at 190 degrees, inside the bell body.
            canvas.drawArc(34f, 26f, 65f, 67f, 190f, 95f, false, paint)

            // The part on top of the bell is drawn as a flat fill in the style colour.
            paint.style = Paint.Style.FILL
            paint.color = colour
            paint.alpha = paintAlpha
            val flair = Path()
            when (style) {
                0 -> {
                    flair.moveTo(33f, 15f)
                    flair.lineTo(38f, 3f)
                    flair.lineTo(49f, 11f)
                    flair.lineTo(59f, 3f)
                    flair.lineTo(67f, 15f)
                    flair.close()
                    canvas.drawPath(flair, paint)
                }
                1 -> {
                    flair.moveTo(29f, 13f)
                    flair.lineTo(3f, 2f)
                    flair.lineTo(16f, 23f)
                    flair.lineTo(33f, 26f)
                    flair.close()
                    canvas.drawPath(flair, paint)
                    canvas.save()
                    // This mirrors the same path across x = 50, so the second shape matches the
                    // first on the other side.
                    canvas.scale(-1f, 1f, 50f, 0f)
                    canvas.drawPath(flair, paint)
                    canvas.restore()
                }
                2 -> {
                    flair.moveTo(50f, 17f)
                    flair.cubicTo(16f, -4f, 23f, 29f, 50f, 37f)
                    flair.cubicTo(77f, 29f, 84f, -4f, 50f, 17f)
                    canvas.drawPath(flair, paint)
                }
                3 -> {
                    // Ten points alternate between radius 18 and radius 8 around (50,13), 36
                    // degrees apart. The first point is at -90 degrees, which is straight up.
                    for (index in 0..9) {
                        val angle = index * Math.PI / 5 - Math.PI / 2
                        val radius = if (index % 2 == 0) 18 else 8
                        val x = 50f + (kotlin.math.cos(angle) * radius).toFloat()
                        val y = 13f + (kotlin.math.sin(angle) * radius).toFloat()
                        if (index == 0) flair.moveTo(x, y) else flair.lineTo(x, y)
                    }
                    flair.close()
                    canvas.drawPath(flair, paint)
                }
                4 -> {
                    flair.moveTo(50f, -1f)
                    flair.lineTo(68f, 13f)
                    flair.lineTo(50f, 31f)
                    flair.lineTo(32f, 13f)
                    flair.close()
                    canvas.drawPath(flair, paint)
                }
                5 -> {
                    flair.moveTo(54f, -1f)
                    flair.lineTo(38f, 17f)
                    flair.lineTo(49f, 17f)
                    flair.lineTo(42f, 34f)
                    flair.lineTo(67f, 11f)
                    flair.lineTo(54f, 11f)
                    flair.close()
                    canvas.drawPath(flair, paint)
                }
                6 -> {
                    flair.moveTo(50f, 0f)
                    flair.lineTo(67f, 7f)
                    flair.lineTo(64f, 25f)
                    flair.lineTo(50f, 35f)
                    flair.lineTo(36f, 25f)
                    flair.lineTo(33f, 7f)
                    flair.close()
                    canvas.drawPath(flair, paint)
                }
                7 -> {
                    canvas.drawCircle(50f, 12f, 15f, paint)
                    // A dark circle, moved right and up, covers part of the coloured circle, so
                    // only the uncovered part keeps the colour.
                    paint.color = 0xFF111117.toInt()
                    paint.alpha = paintAlpha
                    canvas.drawCircle(57f, 6f, 13f, paint)
                }
            }
            canvas.restore()
        }

        // The value is stored as well as applied, so later colour changes inside draw keep it.
        override fun setAlpha(alpha: Int) { paintAlpha = alpha; paint.alpha = alpha }

        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter }

        @Deprecated("Android API")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
