/*
 * Builds an entry screen entirely in code: a black frame with a faint full-bleed logo behind a
 * centred column of logo, title, tagline and three actions. The sign-in and account-creation
 * buttons each start their own activity with the same LOGIN_PURPOSE extra, and a text link opens
 * onboarding. All buttons share one builder for text and red gradient and one params helper for
 * size and margins. The register button swaps in a dark background afterwards. This activity is
 * never finished here, so leaving any of those screens returns to it.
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

class WelcomeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // =========================
        // ROOT
        // =========================
        val frame = FrameLayout(this)

        frame.setBackgroundColor(Color.BLACK)

        // =========================
        // BACKGROUND LOGO
        // =========================
        val bg = ImageView(this)

        bg.setImageResource(R.drawable.mfah_logo)

        // At 5 percent opacity, the cropped logo reads as a faint watermark.
        bg.alpha = 0.05f

        bg.scaleType = ImageView.ScaleType.CENTER_CROP

        // -1 is MATCH_PARENT in both directions, so the watermark fills the frame. It is added
        // first, so the frame draws it beneath the panel added later.
        frame.addView(bg, FrameLayout.LayoutParams(-1, -1))

        // =========================
        // MAIN PANEL
        // =========================
        val root = LinearLayout(this)

        root.orientation = LinearLayout.VERTICAL

        root.gravity = Gravity.CENTER

        // This padding and the later sizes and margins are raw pixel values, so their physical
        // size changes with screen density.
        root.setPadding(50, 50, 50, 50)

        // =========================
        // LOGO
        // =========================
        val logo = ImageView(this)

        logo.setImageResource(R.drawable.mfah_logo)

        // A fixed 300 by 300 pixel box, with a 40 pixel bottom margin separating the logo from the
        // title.
        val logoParams = LinearLayout.LayoutParams(300, 300)

        logoParams.setMargins(0,0,0,40)

        root.addView(logo, logoParams)

        // =========================
        // TITLE
        // =========================
        val title = TextView(this)

        title.text = "MFAH MUSIC"

        title.textSize = 36f

        title.setTextColor(Color.WHITE)

        title.typeface = Typeface.DEFAULT_BOLD

        root.addView(title)

        // =========================
        // SUBTITLE
        // =========================
        val sub = TextView(this)

        sub.text = "THE GLOBAL RADIO NETWORK"

        sub.textSize = 14f

        sub.setTextColor(Color.RED)

        sub.letterSpacing = 0.2f

        sub.setPadding(0,5,0,60)

        root.addView(sub)

        // =========================
        // SIGN IN BUTTON
        // =========================
        val btnSignIn = button("SIGN IN TO MFAH NETWORK")

        btnSignIn.setOnClickListener {

            val intent =
                Intent(
                    this,
                    SignInActivity::class.java
                )

            // Both sign-in and registration receive LOGIN_PURPOSE set to NETWORK from this screen.
            intent.putExtra(
                "LOGIN_PURPOSE",
                "NETWORK"
            )

            // This activity stays open underneath, so backing out of sign-in lands here again.
            startActivity(intent)
        }

        root.addView(btnSignIn, buttonParams())

        // =========================
        // REGISTER BUTTON
        // =========================
        val btnRegister =
            button("CREATE MFAH NETWORK ACCOUNT")

        // This replaces the red gradient that button() already applied, so it must come after the
        // builder call.
        btnRegister.background = darkBg()

        btnRegister.setOnClickListener {

            val intent =
                Intent(
                    this,
                    RegisterActivity::class.java
                )

            intent.putExtra(
                "LOGIN_PURPOSE",
                "NETWORK"
            )

            startActivity(intent)
        }

        root.addView(btnRegister, buttonParams())

        // =========================
        // ONBOARDING
        // =========================
        val btnOnboarding =
            TextView(this)

        btnOnboarding.text = "What is MFAH?"

        btnOnboarding.setTextColor(Color.LTGRAY)

        btnOnboarding.setPadding(0,40,0,0)

        // A plain TextView with a click listener serves as a link; it opens onboarding without any
        // extras.
        btnOnboarding.setOnClickListener {

            startActivity(
                Intent(
                    this,
                    OnboardingActivity::class.java
                )
            )
        }

        root.addView(btnOnboarding)

        frame.addView(root)

        setContentView(frame)
    }

    // =========================
    // BUTTON BUILDER
    // =========================
    private fun button(txt: String): Button {

        // Each call builds a new button with its own new gradient from redBg, so restyling one
        // button leaves the others unchanged.
        val b = Button(this)

        b.text = txt

        b.setTextColor(Color.WHITE)

        b.typeface = Typeface.DEFAULT_BOLD

        b.background = redBg()

        return b
    }

    // =========================
    // BUTTON PARAMS
    // =========================
    private fun buttonParams():
        LinearLayout.LayoutParams {

        // -1 makes the button span the panel width, and 120 is a fixed height in pixels. The 15
        // pixels above and below separate stacked buttons.
        val params =
            LinearLayout.LayoutParams(
                -1,
                120
            )

        params.setMargins(
            0,
            15,
            0,
            15
        )

        return params
    }

    // =========================
    // RED BACKGROUND
    // =========================
    private fun redBg():
        GradientDrawable {

        // A horizontal gradient from pure red on the left to a darker red on the right, rounded
        // with a 25 pixel corner radius below.
        val bg =
            GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.RED,
                    Color.rgb(150,0,0)
                )
            )

        bg.cornerRadius = 25f

        return bg
    }

    // =========================
    // DARK BUTTON
    // =========================
    private fun darkBg():
        GradientDrawable {

        // A solid near-black fill with a 2 pixel dark grey outline. It uses the same 25 corner
        // radius as the red style, so both buttons keep one shape.
        val bg =
            GradientDrawable()

        bg.setColor(
            Color.rgb(30,30,30)
        )

        bg.cornerRadius = 25f

        bg.setStroke(
            2,
            Color.DKGRAY
        )

        return bg
    }
}
