/*
 * Builds the group hub screen entirely in code, with no layout file. A black frame holds a faint
 * full-screen logo, and above it a scrolling vertical column with a title, a subtitle, five cards
 * and a back button that finishes the activity. Each card button starts a different activity.
 * hubCard assembles every card from shared helpers that supply buttons, layout params and rounded
 * GradientDrawable backgrounds, each returning a fresh object per call. Views added later to the
 * FrameLayout draw on top of earlier ones, so the logo must be added before the scroll view.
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
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class GroupHubActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The FrameLayout stacks its children, so the logo added here ends up beneath the scroll
        // view added at the end of onCreate.
        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.BLACK)
        val bgLogo = ImageView(this)
        bgLogo.setImageResource(R.drawable.mfah_logo)
        bgLogo.scaleType = ImageView.ScaleType.CENTER_CROP
        // The logo is drawn at a tenth of full opacity behind all the content.
        bgLogo.alpha = 0.10f
        // -1 is MATCH_PARENT for both width and height, so CENTER_CROP fills the whole screen.
        frame.addView(bgLogo, FrameLayout.LayoutParams(-1, -1))
        val scroll = ScrollView(this)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // Padding values are raw pixels; the large bottom value leaves space under the back button
        // when scrolled to the end.
        root.setPadding(28, 38, 28, 90)
        addTitle(root, "MFAH GROUP HUB")
        addSub(root, "Friends • Messages • Shared Media • Listening Rooms • Artist Highlights")
        // Each trailing lambda becomes that card's button action; `this` inside it is the
        // activity, used as the Intent's context.
        hubCard(root, "👥 Friends", "Premium friend network, requests, profiles, sharing, and member activity.", "OPEN FRIENDS") {
            startActivity(Intent(this, FriendsHubActivity::class.java))
        }
        hubCard(root, "💬 Messages", "Private chat, group messages, emoji replies, links, photos, and videos.", "OPEN MESSAGES") {
            startActivity(Intent(this, MessagesActivity::class.java))
        }
        hubCard(root, "🎬 Shared Media", "Music, videos, playlists, albums, news stories, and creator posts.", "OPEN SHARED MEDIA") {
            startActivity(Intent(this, SharedMediaActivity::class.java))
        }
        hubCard(root, "🎧 Listening Rooms", "Live rooms, artist rooms, fan discussions, and audio sessions.", "OPEN ROOMS") {
            startActivity(Intent(this, RoomsActivity::class.java))
        }
        hubCard(root, "🌟 Artist Highlights", "Premium artist spotlight, Top 20, videos, albums, and radio rotation.", "OPEN HIGHLIGHTS") {
            startActivity(Intent(this, ArtistHighlightsActivity::class.java))
        }
        // false selects the dark background, which sets the back button apart from the red card
        // buttons.
        val back = premiumButton("BACK HOME", false)
        back.setOnClickListener { finish() }
        root.addView(back, buttonParams())
        // A ScrollView takes a single child, so every view is collected in root first.
        scroll.addView(root)
        frame.addView(scroll)
        setContentView(frame)
    }
    /**
     * Stacks a red 26sp title, a white body and a full-width red button into one card, appends it
     * to root, and runs action on each click.
     */
    private fun hubCard(root: LinearLayout, title: String, body: String, buttonText: String, action: () -> Unit) {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(26, 26, 26, 26)
        card.background = cardBg()
        val titleView = TextView(this)
        titleView.text = title
        titleView.textSize = 26f
        titleView.setTextColor(Color.rgb(255, 20, 20))
        titleView.setTypeface(Typeface.DEFAULT_BOLD)
        card.addView(titleView)
        val bodyView = TextView(this)
        bodyView.text = body
        bodyView.textSize = 17f
        bodyView.setTextColor(Color.WHITE)
        bodyView.setPadding(0, 12, 0, 22)
        card.addView(bodyView)
        val button = premiumButton(buttonText, true)
        button.setOnClickListener { action() }
        card.addView(button, buttonParams())
        root.addView(card, cardParams())
    }
    private fun addTitle(root: LinearLayout, text: String) {
        val title = TextView(this)
        title.text = text
        title.textSize = 34f
        title.setTextColor(Color.WHITE)
        title.gravity = Gravity.CENTER
        title.setTypeface(Typeface.DEFAULT_BOLD)
        root.addView(title)
    }
    private fun addSub(root: LinearLayout, text: String) {
        val sub = TextView(this)
        sub.text = text
        sub.textSize = 15f
        sub.setTextColor(Color.LTGRAY)
        sub.gravity = Gravity.CENTER
        sub.setPadding(0, 8, 0, 28)
        root.addView(sub)
    }
    private fun premiumButton(text: String, red: Boolean): Button {
        val b = Button(this)
        b.text = text
        b.textSize = 15f
        b.setTextColor(Color.WHITE)
        b.setTypeface(Typeface.DEFAULT_BOLD)
        // Turning off all caps keeps labels exactly as passed.
        b.isAllCaps = false
        b.background = if (red) redBg() else darkBg()
        return b
    }
    private fun buttonParams(): LinearLayout.LayoutParams {
        // Full width (MATCH_PARENT) with a fixed height of 92 pixels.
        val p = LinearLayout.LayoutParams(-1, 92)
        p.setMargins(0, 10, 0, 10)
        return p
    }
    private fun cardParams(): LinearLayout.LayoutParams {
        // WRAP_CONTENT height lets a card grow with the length of its body text.
        val p = LinearLayout.LayoutParams(-1, -2)
        p.setMargins(0, 14, 0, 20)
        return p
    }
    /**
     * Alpha 225 of 255 keeps the card slightly translucent over the logo; the 32 px corners are
     * rounder than the 22 px button corners.
     */
    private fun cardBg(): GradientDrawable = GradientDrawable().apply { setColor(Color.argb(225, 16, 16, 22)); cornerRadius = 32f; setStroke(2, Color.rgb(75, 0, 0)) }
    /**
     * Each call creates a new drawable, so no two views share one background instance.
     */
    private fun redBg(): GradientDrawable = GradientDrawable().apply { setColor(Color.rgb(220, 0, 0)); cornerRadius = 22f; setStroke(2, Color.rgb(255, 75, 75)) }
    private fun darkBg(): GradientDrawable = GradientDrawable().apply { setColor(Color.rgb(28, 28, 28)); cornerRadius = 22f; setStroke(2, Color.rgb(80, 80, 80)) }
}
