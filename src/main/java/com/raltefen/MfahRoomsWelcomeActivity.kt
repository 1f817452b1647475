/*
 * Builds a scrollable welcome screen entirely in code: a poster image, a heading, three styled
 * buttons and a closing note, stacked in a vertical LinearLayout inside a ScrollView. Each button
 * is made by addButton, which resolves its target screen by class name only when tapped, so a
 * missing screen yields a toast rather than a crash. All sizes pass through dp so spacing scales
 * with screen density.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class MfahRoomsWelcomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.rgb(8, 6, 8))
        // Lets the content stretch to fill the screen when it is shorter than the viewport.
        scroll.setFillViewport(true)
        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        content.setPadding(dp(12), dp(12), dp(12), dp(32))
        scroll.addView(content)
        setContentView(scroll)

        val poster = ImageView(this)
        poster.setImageResource(R.drawable.mfah_rooms_welcome)
        poster.adjustViewBounds = true
        poster.scaleType = ImageView.ScaleType.FIT_CENTER
        poster.contentDescription = "MFAH Rooms: Friends Free, Private Rooms, Premium Conference, and five-step How It Works guide"
        // Width -1 is MATCH_PARENT and height -2 is WRAP_CONTENT; with adjustViewBounds the height
        // follows the image's aspect ratio.
        content.addView(poster, LinearLayout.LayoutParams(-1, -2))

        val intro = TextView(this)
        intro.text = "CHOOSE YOUR MFAH EXPERIENCE"
        intro.textSize = 18f
        intro.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        intro.setTextColor(Color.rgb(246, 204, 111))
        intro.gravity = Gravity.CENTER
        intro.setPadding(0, dp(18), 0, dp(8))
        content.addView(intro)

        // The third argument is a bare class name that addButton prefixes with com.raltefen; the
        // call order sets the button order on screen.
        addButton(content, "FRIENDS FREE — SOCIAL LOUNGE", "FriendsHubActivity")
        addButton(content, "PRIVATE ROOMS — EXECUTIVE SUITE", "CreateListeningRoomActivity")
        addButton(content, "PREMIUM CONFERENCE — GRAND STAGE", "MfahConferenceApplicationActivity")

        val note = TextView(this)
        note.text = "Friends Free has no payment requirement. Private Rooms use existing room creation. Premium Conference currently opens the organizer application; ticket sales and payouts are not live."
        note.textSize = 12f
        note.setTextColor(Color.LTGRAY)
        note.gravity = Gravity.CENTER
        note.setPadding(dp(8), dp(18), dp(8), dp(8))
        content.addView(note)
    }

    private fun addButton(parent: LinearLayout, title: String, className: String) {
        val button = Button(this)
        button.text = title
        button.textSize = 13f
        button.isAllCaps = false
        button.setTextColor(Color.WHITE)
        val drawable = GradientDrawable()
        drawable.setColor(Color.rgb(133, 8, 18))
        drawable.setStroke(dp(1), Color.rgb(233, 186, 91))
        drawable.cornerRadius = dp(14).toFloat()
        button.background = drawable
        button.setOnClickListener {
            try {
                // Any failure here, such as ClassNotFoundException for an absent class or
                // ActivityNotFoundException for one not registered, lands in the catch below.
                startActivity(Intent(this, Class.forName("com.raltefen.$className")))
            } catch (e: Exception) {
                Toast.makeText(this, "This room experience is not available in this build", Toast.LENGTH_LONG).show()
            }
        }
        val params = LinearLayout.LayoutParams(-1, dp(54))
        params.topMargin = dp(10)
        parent.addView(button, params)
    }

    /**
     * Converts dp to pixels by truncating the product, so 12 at density 2.75 is 33.0 and gives 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
