/*
 * Shows a returning-user greeting over a faint logo watermark, built in code with a single button
 * into the app. Tapping the button runs an identity sync in a lifecycle-bound coroutine, then
 * opens the main screen and finishes this one.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class WelcomeBackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.BLACK)

        val bg = ImageView(this)
        bg.setImageResource(R.drawable.mfah_logo)
        // The watermark is drawn at 8 percent opacity over the black frame.
        bg.alpha = 0.08f
        bg.scaleType = ImageView.ScaleType.CENTER_CROP
        frame.addView(bg, FrameLayout.LayoutParams(-1, -1))

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setPadding(40, 40, 40, 40)

        val title = TextView(this)
        title.text = "WELCOME BACK"
        title.textSize = 38f
        title.setTextColor(Color.WHITE)
        title.gravity = Gravity.CENTER
        title.typeface = Typeface.DEFAULT_BOLD
        root.addView(title)

        val sub = TextView(this)
        sub.text = "Return to MFAH Music, radio, live rooms, news, friends, and your network."
        sub.textSize = 17f
        sub.setTextColor(Color.LTGRAY)
        sub.gravity = Gravity.CENTER
        sub.setPadding(0, 22, 0, 42)
        root.addView(sub)

        val enter = Button(this)
        enter.text = "ENTER MFAH NETWORK"
        enter.textSize = 16f
        enter.setTextColor(Color.WHITE)
        enter.typeface = Typeface.DEFAULT_BOLD
        enter.background = redBg()
        enter.setOnClickListener {
            enter.isEnabled = false
            // lifecycleScope ties the coroutine to this activity, so it is cancelled if the
            // activity is destroyed before the sync returns.
            lifecycleScope.launch {
                MFAHIdentitySync.syncIdentity()

                // Navigation runs only after syncIdentity returns, because both calls run in order
                // inside the same coroutine.
                startActivity(
                    Intent(
                        this@WelcomeBackActivity,
                        MainActivity::class.java
                    )
                )

                // Finishing removes this screen from the back stack, so back from the main screen
                // does not return here.
                finish()
            }
        }

        // The button spans the full width and is 100 pixels tall.
        root.addView(enter, LinearLayout.LayoutParams(-1, 100))

        frame.addView(root)
        setContentView(frame)
    }

    /**
     * A red-to-dark-red horizontal gradient with a 26 corner radius and a lighter red 2 pixel
     * outline.
     */
    private fun redBg(): GradientDrawable {
        val bg = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                Color.rgb(255, 0, 0),
                Color.rgb(130, 0, 0)
            )
        )

        bg.cornerRadius = 26f
        bg.setStroke(2, Color.rgb(255, 80, 80))

        return bg
    }
}
