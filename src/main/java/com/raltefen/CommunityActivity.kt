/*
 * Builds the community hub screen in code. A dark FrameLayout holds a scrolling vertical list of
 * cards, and a back button overlays the bottom of the screen. Each card comes from
 * addCommunityItem, which appends it to the list and runs a lambda on tap. Each lambda starts
 * another activity. All sizes go through dp, which scales by screen density.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class CommunityActivity : AppCompatActivity() {
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A FrameLayout lets the back button sit on top of the scroll view instead of inside the
        // list.
        val rootFrame = FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#050505"))
        }

        val scrollView = ScrollView(this).apply {
            // Stretches the list to at least the viewport height when there are few cards.
            isFillViewport = true
        }

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The 100dp bottom padding exceeds the button's 60dp height plus its 24dp margin
            // (84dp), so the last card can scroll clear of the button.
            setPadding(dp(20), dp(40), dp(20), dp(100))
        }

        val title = TextView(this).apply {
            text = "MFAH COMMUNITY HUB"
            textSize = 28f
            setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-condensed-medium", Typeface.BOLD)
        }
        container.addView(title)

        val sub = TextView(this).apply {
            text = "CONNECT WITH THE GLOBAL NETWORK"
            textSize = 12f
            setTextColor(Color.RED)
            setPadding(0, dp(4), 0, dp(32))
        }
        container.addView(sub)

        addCommunityItem(container, "Listen Rooms", "Join live listening sessions", android.R.drawable.ic_menu_mylocation) {
            startActivity(Intent(this, RoomsActivity::class.java))
        }
        addCommunityItem(container, "Messages", "Direct and group messaging", android.R.drawable.stat_notify_chat) {
            startActivity(Intent(this, MessagesActivity::class.java))
        }
        addCommunityItem(container, "Group Hub", "Discover and join communities", android.R.drawable.ic_menu_share) {
            startActivity(Intent(this, GroupHubActivity::class.java))
        }
        addCommunityItem(container, "Friends", "Manage your connections", android.R.drawable.ic_menu_myplaces) {
            startActivity(Intent(this, FriendsHubActivity::class.java))
        }
        // Opens the same FriendsHubActivity as the Friends card, with no extra to tell them apart.
        addCommunityItem(container, "Friend Requests", "Incoming requests", android.R.drawable.ic_input_add) {
            startActivity(Intent(this, FriendsHubActivity::class.java))
        }
        addCommunityItem(container, "Artist Communities", "Follow your favorite artists", android.R.drawable.star_big_on) {
            startActivity(Intent(this, ArtistHighlightsActivity::class.java))
        }
        addCommunityItem(container, "Notifications", "Alerts and updates", android.R.drawable.ic_popup_reminder) {
            startActivity(Intent(this, NotificationsActivity::class.java))
        }

        scrollView.addView(container)
        rootFrame.addView(scrollView)

        // Back Button
        val backBtn = Button(this).apply {
            text = "BACK TO HOME"
            setTextColor(Color.WHITE)
            background = getDrawable(R.drawable.glass_button_red)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setOnClickListener { finish() }
        }
        // -1 is MATCH_PARENT, and the margins inset the 60dp button 24dp from the sides and the
        // bottom.
        val bp = FrameLayout.LayoutParams(-1, dp(60)).apply {
            gravity = Gravity.BOTTOM
            setMargins(dp(24), 0, dp(24), dp(24))
        }
        rootFrame.addView(backBtn, bp)

        setContentView(rootFrame)
    }

    /**
     * Builds one card as a horizontal row with a 28dp icon, then a column holding a bold title and
     * a gray subtitle. Cards appear in the order of the calls.
     */
    private fun addCommunityItem(parent: LinearLayout, title: String, sub: String, icon: Int, onClick: () -> Unit) {
        val item = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(20), dp(18), dp(20), dp(18))
            background = getDrawable(R.drawable.glass_card)
            gravity = Gravity.CENTER_VERTICAL
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the 14dp bottom margin spaces the cards
            // apart.
            val lp = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, dp(14)) }
            layoutParams = lp
        }
        
        val iv = ImageView(this).apply {
            setImageResource(icon)
            // Tints the system icon white so it shows on the dark card.
            setColorFilter(Color.WHITE)
        }
        item.addView(iv, LinearLayout.LayoutParams(dp(28), dp(28)))

        val ll = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), 0, 0, 0)
        }
        ll.addView(TextView(this).apply {
            text = title
            textSize = 17f
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
        })
        ll.addView(TextView(this).apply {
            text = sub
            textSize = 13f
            setTextColor(Color.GRAY)
        })
        item.addView(ll)
        // The listener sits on the whole row, and the plain child views don't take clicks, so a
        // tap anywhere on the card triggers it.
        item.setOnClickListener { onClick() }
        parent.addView(item)
    }

    /**
     * Truncates toward zero: at density 2.75, 18dp gives 49.5, which becomes 49 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
