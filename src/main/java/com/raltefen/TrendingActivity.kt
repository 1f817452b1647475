/*
 * Shows a live, ranked list of trending items read from the Firestore "trending" collection,
 * filtered by category chips. onCreate picks a starting category from intent extras, builds the
 * whole view tree in code, and then attaches a snapshot listener. Each snapshot rebuilds topItems,
 * sorts it newest first and redraws listBox through renderList. Chip taps only re-filter the
 * cached topItems and never query again. buildScreen must run before the listener starts, because
 * every render writes into listBox.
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
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

import java.util.Locale

/**
 * Holds one Firestore listener for as long as the activity lives and removes it in onDestroy.
 */
class TrendingActivity : AppCompatActivity() {
    private val db = FirebaseFirestore.getInstance()
    /**
     * Assigned only in buildScreen; renderList and showEmpty throw if they are called before it.
     */
    private lateinit var listBox: LinearLayout
    /**
     * Also serves as the active filter, so each new snapshot is rendered with the chip the user
     * last picked.
     */
    private var currentCategory = "ALL"

    /**
     * Cache of the latest snapshot in newest-first order; chip taps filter this list rather than
     * the database.
     */
    private val topItems = mutableListOf<TrendItem>()
    private var liveListener: ListenerRegistration? = null

    /**
     * One row per document; contentId is the trimmed document id, and missing fields fall back to
     * fixed defaults.
     */
    data class TrendItem(
        val contentId: String,
        val title: String,
        val artist: String,
        val category: String,
        val status: String,
        val link: String,
        val isLive: Boolean,
        val updatedAtMillis: Long
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * MODE wins over CATEGORY, which wins over ACTION; with none of them the screen starts on
         * "ALL". For example, MODE=GENRES gives the header "MFAH GENRES" and the genre chip set.
         */
        currentCategory =
            intent.getStringExtra("MODE")
                ?: intent.getStringExtra("CATEGORY")
                ?: intent.getStringExtra("ACTION")
                ?: "ALL"

        buildScreen(currentCategory)
        listenForLiveTrending()
    }

    private fun buildScreen(category: String) {
        // The frame stacks a faint logo, then the scrolling list, then a back button pinned to the
        // bottom above them.
        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.parseColor("#050505"))

        val bgLogo = ImageView(this)
        bgLogo.setImageResource(R.drawable.mfah_logo)
        bgLogo.scaleType = ImageView.ScaleType.CENTER_INSIDE
        bgLogo.alpha = 0.04f
        frame.addView(bgLogo, FrameLayout.LayoutParams(dp(300), dp(300), Gravity.CENTER))

        val scroll = ScrollView(this)
        scroll.isVerticalScrollBarEnabled = false
        // Stretches the column to the full screen height when there are only a few cards.
        scroll.isFillViewport = true

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // The 100dp bottom padding is more than the button's 60dp height plus its 24dp margin
        // (84dp), so the last card can scroll clear of the button.
        root.setPadding(dp(20), dp(40), dp(20), dp(100))

        val headerLabel = TextView(this)
        headerLabel.text = "MFAH $category"
        headerLabel.textSize = 28f
        headerLabel.setTextColor(Color.WHITE)
        headerLabel.gravity = Gravity.START
        headerLabel.typeface = Typeface.create("sans-serif-condensed-medium", Typeface.BOLD)
        headerLabel.letterSpacing = 0.05f
        root.addView(headerLabel, fullParams())

        val subLabel = TextView(this)
        subLabel.text = "GLOBAL TOP 20 LIVE FEED"
        subLabel.textSize = 11f
        subLabel.setTextColor(Color.parseColor("#FF1A1A"))
        subLabel.gravity = Gravity.START
        subLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        subLabel.letterSpacing = 0.2f
        subLabel.setPadding(0, dp(4), 0, dp(32))
        root.addView(subLabel, fullParams())

        addChips(root)

        listBox = LinearLayout(this)
        listBox.orientation = LinearLayout.VERTICAL
        root.addView(listBox, fullParams())

        scroll.addView(root, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        frame.addView(scroll, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val backBtn = Button(this)
        backBtn.text = "BACK TO HUB"
        backBtn.setTextColor(Color.WHITE)
        backBtn.background = getDrawable(R.drawable.glass_button_red)
        backBtn.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        backBtn.setOnClickListener { finish() }

        val bp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(60))
        bp.gravity = Gravity.BOTTOM
        bp.setMargins(dp(24), 0, dp(24), dp(24))
        frame.addView(backBtn, bp)

        setContentView(frame)
    }

    private fun addChips(root: LinearLayout) {
        val chipScroll = HorizontalScrollView(this)
        chipScroll.isHorizontalScrollBarEnabled = false

        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL

        // Only the "GENRES" mode swaps in the longer genre list; any other category gets the short
        // default set.
        val cats = if (currentCategory == "GENRES") {
            listOf("HIP-HOP", "BLUES", "ROCK", "COUNTRY", "POP", "ELECTRONICS", "DANCE", "REGGAE", "ALTERNATIVE", "GOSPEL", "R&B", "RAP")
        } else {
            listOf("ALL", "RAP", "R&B", "SOUL", "HIP-HOP", "AFROBEATS")
        }

        cats.forEach { cat ->
            val chip = TextView(this)
            chip.text = cat
            chip.textSize = 12f
            chip.setTextColor(Color.WHITE)
            chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            chip.gravity = Gravity.CENTER
            chip.background = getDrawable(R.drawable.glass_card)
            chip.setPadding(dp(20), dp(10), dp(20), dp(10))
            // Re-renders from the cached items, and renderList also stores cat as currentCategory
            // so later live updates keep this filter.
            chip.setOnClickListener { renderList(cat) }

            val cp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            cp.setMargins(0, 0, dp(12), dp(32))
            row.addView(chip, cp)
        }

        chipScroll.addView(row)
        root.addView(chipScroll, fullParams())
    }

    private fun listenForLiveTrending() {
        // Drops any earlier registration so repeated calls never stack several listeners on the
        // same list.
        liveListener?.remove()

        liveListener = db.collection("trending")
            .whereEqualTo("isLive", true)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .limit(20)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // Any query error replaces the list with this message but leaves topItems
                    // holding its previous contents.
                    showEmpty("PERMISSION DENIED")
                    return@addSnapshotListener
                }

                if (snapshot == null || snapshot.isEmpty) {
                    topItems.clear()
                    showEmpty("No live trending feed yet")
                    return@addSnapshotListener
                }

                topItems.clear()

                for (doc in snapshot.documents) {
                    val id = doc.id.trim()
                    // Documents whose id is empty after trimming are skipped, so every card has a
                    // usable TRENDING_ID.
                    if (id.isBlank()) continue

                    topItems.add(
                        TrendItem(
                            contentId = id,
                            title = doc.getString("title") ?: "No Title",
                            artist = doc.getString("artist") ?: "Unknown Artist",
                            category = doc.getString("category") ?: "ALL",
                            status = doc.getString("status") ?: "",
                            link = doc.getString("link") ?: "",
                            isLive = doc.getBoolean("isLive") ?: true,
                            updatedAtMillis = doc.getTimestamp("updatedAt")?.toDate()?.time ?: 0L
                        )
                    )
                }

                // The query keeps the 20 newest; the client sort keeps that order for the list.
                topItems.sortByDescending { it.updatedAtMillis }
                renderList(currentCategory)
            }
    }

    private fun renderList(category: String) {
        currentCategory = category
        listBox.removeAllViews()

        // "ALL" (and GENRES mode before a genre is picked) must match exactly and shows everything;
        // other categories match the item's category case-insensitively.
        val filtered = if (category == "ALL" || category == "GENRES") {
            topItems
        } else {
            topItems.filter { it.category.equals(category, ignoreCase = true) }
        }

        if (filtered.isEmpty()) {
            showEmpty("No items found for category: $category")
            return
        }

        // Ranks are positions within the filtered list, so they start at 1 again for every
        // category.
        filtered.forEachIndexed { i, item ->
            addTrendCard(item, i + 1)
        }
    }

    private fun showEmpty(message: String) {
        // Clears existing cards first, so the message is always the only child of listBox.
        listBox.removeAllViews()

        val empty = TextView(this)
        empty.text = message
        empty.textSize = 18f
        empty.gravity = Gravity.CENTER
        empty.setTextColor(Color.parseColor("#80FFFFFF"))
        empty.setPadding(dp(20), dp(40), dp(20), dp(40))
        empty.background = getDrawable(R.drawable.glass_card)

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, dp(18), 0, dp(18))
        listBox.addView(empty, params)
    }

    private fun addTrendCard(item: TrendItem, number: Int) {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.HORIZONTAL
        card.background = getDrawable(R.drawable.glass_card)
        card.setPadding(dp(16), dp(16), dp(16), dp(16))
        card.gravity = Gravity.CENTER_VERTICAL

        val rank = TextView(this)
        // Pads to two digits with ASCII numerals, so 7 shows as "07" and 20 as "20".
        rank.text = String.format(Locale.US, "%02d", number)
        rank.textSize = 22f
        rank.setTextColor(Color.parseColor("#FF1A1A"))
        rank.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        rank.setPadding(0, 0, dp(16), 0)
        card.addView(rank)

        val details = LinearLayout(this)
        details.orientation = LinearLayout.VERTICAL
        // Zero width with weight 1 lets the text column take all remaining width, which pushes the
        // play icon to the right edge.
        details.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)

        val title = TextView(this)
        title.text = item.title
        title.textSize = 16f
        title.setTextColor(Color.WHITE)
        title.setTypeface(Typeface.DEFAULT_BOLD)
        details.addView(title)

        val artist = TextView(this)
        artist.text = item.artist
        artist.textSize = 13f
        artist.setTextColor(Color.parseColor("#80FFFFFF"))
        details.addView(artist)

        card.addView(details)

        // Only items with a link get the play icon and a click handler; cards without one are not
        // clickable.
        if (item.link.isNotBlank()) {
            val playIcon = ImageView(this)
            playIcon.setImageResource(android.R.drawable.ic_media_play)
            playIcon.setColorFilter(Color.WHITE)
            playIcon.background = getDrawable(R.drawable.glass_button_red)
            playIcon.setPadding(dp(12), dp(12), dp(12), dp(12))

            val playParams = LinearLayout.LayoutParams(dp(44), dp(44))
            card.addView(playIcon, playParams)

            card.setOnClickListener {
                // Hands the video screen the link, title, artist and document id under the extra
                // keys it reads.
                val intent = Intent(this, VideoPortalActivity::class.java)
                intent.putExtra("VIDEO_URL", item.link)
                intent.putExtra("VIDEO_TITLE", item.title)
                intent.putExtra("VIDEO_ARTIST", item.artist)
                intent.putExtra("TRENDING_ID", item.contentId)
                startActivity(intent)
            }
        }

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, dp(12))
        listBox.addView(card, params)
    }

    override fun onDestroy() {
        // Stops Firestore updates before the views go away; without this the callback would keep
        // rewriting a destroyed screen.
        liveListener?.remove()
        super.onDestroy()
    }

    private fun fullParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

    private fun cardBg(): GradientDrawable {
        // Builds a rounded, nearly opaque dark fill with a 2dp dark-red border, and both sizes
        // scale with density.
        val d = GradientDrawable()
        d.setColor(Color.argb(238, 18, 18, 24))
        d.cornerRadius = dp(28).toFloat()
        d.setStroke(dp(2), Color.rgb(95, 0, 0))
        return d
    }

    private fun darkBg(): GradientDrawable {
        // Builds an opaque dark fill with a 22dp corner radius and a 2dp deep-red border.
        val d = GradientDrawable()
        d.setColor(Color.rgb(28, 28, 34))
        d.cornerRadius = dp(22).toFloat()
        d.setStroke(dp(2), Color.rgb(85, 0, 0))
        return d
    }

    private fun redBg(): GradientDrawable {
        // Builds a left-to-right red gradient, from bright red to darker red, with a thin
        // light-red border.
        val d = GradientDrawable()
        d.orientation = GradientDrawable.Orientation.LEFT_RIGHT
        d.colors = intArrayOf(Color.rgb(255, 0, 0), Color.rgb(165, 0, 0))
        d.cornerRadius = dp(22).toFloat()
        d.setStroke(dp(1), Color.rgb(255, 90, 90))
        return d
    }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
