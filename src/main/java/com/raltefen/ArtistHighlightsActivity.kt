/*
 * Shows a scrolling screen of live artist highlight cards fed by a Firestore snapshot listener.
 * onCreate builds a faint logo backdrop, a title block, an animated stage, an empty card container
 * and a back button, then opens the listener. Each snapshot clears the container and refills it
 * with one card per live document, or with a single empty or error card. A card's button starts
 * the spotlight activity with that document's id. The listener registration is held from onCreate
 * until onDestroy removes it.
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
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.raltefen.immersive.ImmersiveStandbyView

class ArtistHighlightsActivity : AppCompatActivity() {
    /**
     * Holds the cards. Every snapshot callback clears and rebuilds it, so it must be assigned
     * before connectLiveArtistFeed runs.
     */
    private lateinit var listBox: LinearLayout
    /**
     * Kept so onDestroy can detach the listener; it stays null until connectLiveArtistFeed assigns
     * it.
     */
    private var liveListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val frame = FrameLayout(this)
        frame.setBackgroundColor(Color.BLACK)

        val bgLogo = ImageView(this)
        bgLogo.setImageResource(R.drawable.mfah_logo)
        bgLogo.scaleType = ImageView.ScaleType.CENTER_CROP
        bgLogo.alpha = 0.12f
        // The logo is added before the scroll view, so the frame draws it beneath all content as a
        // watermark at 12% opacity.
        frame.addView(bgLogo, FrameLayout.LayoutParams(-1, -1))

        val scroll = ScrollView(this)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        // dp converts these values to pixels, so the padding scales with screen density.
        root.setPadding(dp(24), dp(45), dp(24), dp(45))
        scroll.addView(root)

        val title = TextView(this)
        title.text = "MFAH ARTIST\nHIGHLIGHTS"
        title.textSize = 34f
        title.setTextColor(Color.WHITE)
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        title.gravity = Gravity.CENTER
        root.addView(title, fullParams())

        val subtitle = TextView(this)
        subtitle.text = "Live artist feed only • no fake data"
        subtitle.textSize = 17f
        subtitle.setTextColor(Color.LTGRAY)
        subtitle.gravity = Gravity.CENTER
        subtitle.setPadding(0, dp(8), 0, dp(25))
        root.addView(subtitle, fullParams())

        // Animated stage shown above the live feed.
        val stage = ImmersiveStandbyView(this).apply {
            setTitle("MFAH ARTIST SPOTLIGHT")
            setSubtitle("LIVE PERFORMANCES - COMING SOON")
            contentDescription = "Animated MFAH Artist Spotlight stage"
        }
        // The stage gets a fixed 220dp height and a 22dp gap before the card list.
        root.addView(stage, LinearLayout.LayoutParams(-1, dp(220)).apply { bottomMargin = dp(22) })

        listBox = LinearLayout(this)
        listBox.orientation = LinearLayout.VERTICAL
        root.addView(listBox, fullParams())

        val backButton = premiumButton("BACK HOME")
        backButton.setOnClickListener { finish() }
        root.addView(backButton, buttonParams())

        frame.addView(scroll)
        setContentView(frame)

        // Called last because the listener's callbacks write into listBox, which is only
        // initialised above.
        connectLiveArtistFeed()
    }

    private fun connectLiveArtistFeed() {
        val db = FirebaseFirestore.getInstance()

        // Only documents flagged isLive == true, newest first.
        liveListener = db.collection("artist_highlights")
            .whereEqualTo("isLive", true)
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshots, error ->
                if (error != null) {
                    // The list is cleared here too, so an error replaces any cards shown from
                    // earlier snapshots instead of sitting below them.
                    listBox.removeAllViews()
                    // When the error carries no message, a fixed explanation is shown instead.
                    addErrorCard("LIVE FEED ERROR", error.message ?: "Permission denied or missing Firestore rules")
                    Toast.makeText(this, "Live feed error: ${error.message}", Toast.LENGTH_LONG).show()
                    return@addSnapshotListener
                }

                // Each snapshot carries the full result set, so the old cards are removed before
                // rebuilding. Without this, every update would append duplicates.
                listBox.removeAllViews()

                // A null or empty result shows the empty card rather than leaving the list blank.
                if (snapshots == null || snapshots.isEmpty) {
                    addEmptyCard()
                    return@addSnapshotListener
                }

                var addedAny = false
                snapshots.documents.forEach { doc ->
                    val isLive = doc.getBoolean("isLive") ?: true
                    if (isLive) {
                        val title = doc.getString("title") ?: "MFAH Live Artist Feed"
                        // Falls back from artistName to artist to a fixed name, so documents using
                        // either field name are accepted.
                        val artistName = doc.getString("artistName") ?: doc.getString("artist") ?: "MFAH Artist"
                        val category = doc.getString("category") ?: "Live Feed"
                        val status = doc.getString("status") ?: "LIVE"
                        // An empty body, meaning neither body nor message is set, later suppresses
                        // the body text view.
                        val body = doc.getString("body") ?: doc.getString("message") ?: ""
                        val link = doc.getString("link") ?: ""
                        addLiveArtistCard(title, artistName, category, status, body, link, doc.id)
                        addedAny = true
                    }
                }

                // Covers a non-empty snapshot in which every document was skipped, so the list
                // never ends up blank.
                if (!addedAny) addEmptyCard()
            }
    }

    private fun addLiveArtistCard(
        titleText: String,
        artistName: String,
        category: String,
        status: String,
        body: String,
        link: String,
        documentId: String
    ) {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(20), dp(20), dp(20), dp(20))
        card.background = cardBg()

        val title = TextView(this)
        title.text = titleText
        title.textSize = 24f
        title.setTextColor(Color.WHITE)
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        card.addView(title)

        val artist = TextView(this)
        artist.text = "Artist: $artistName"
        artist.textSize = 17f
        artist.setTextColor(Color.LTGRAY)
        artist.setPadding(0, dp(10), 0, 0)
        card.addView(artist)

        val cat = TextView(this)
        cat.text = "Category: $category"
        cat.textSize = 17f
        cat.setTextColor(Color.LTGRAY)
        card.addView(cat)

        val stat = TextView(this)
        stat.text = "Status: $status"
        stat.textSize = 17f
        stat.setTextColor(Color.rgb(255, 90, 90))
        stat.setPadding(0, dp(8), 0, 0)
        card.addView(stat)

        if (body.isNotEmpty()) {
            val bodyText = TextView(this)
            bodyText.text = body
            bodyText.textSize = 16f
            bodyText.setTextColor(Color.WHITE)
            bodyText.setPadding(0, dp(12), 0, 0)
            card.addView(bodyText)
        }

        val btn = premiumButton("OPEN LIVE ARTIST PROFILE")
        btn.setOnClickListener {
            val intent = Intent(this, ArtistSpotlightActivity::class.java)
            // Only the document id is passed; the card's other fields are not sent with the
            // intent.
            intent.putExtra("mfah.artist.document_id", documentId)
            startActivity(intent)
        }
        card.addView(btn, buttonParams())

        // Cards are appended in snapshot order, and the query sorts by updatedAt descending, so
        // the newest appears at the top.
        listBox.addView(card, cardParams())
    }

    private fun addEmptyCard() {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(20), dp(20), dp(20), dp(20))
        card.background = cardBg()

        val text = TextView(this)
        text.text = "Artist Highlights are updating. Please try again shortly."
        text.textSize = 17f
        text.setTextColor(Color.LTGRAY)
        text.gravity = Gravity.CENTER
        card.addView(text)

        listBox.addView(card, cardParams())
    }

    private fun addErrorCard(titleText: String, bodyText: String) {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(dp(20), dp(20), dp(20), dp(20))
        card.background = cardBg()

        val title = TextView(this)
        title.text = titleText
        title.textSize = 24f
        title.setTextColor(Color.rgb(255, 70, 70))
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        card.addView(title)

        val body = TextView(this)
        body.text = bodyText
        body.textSize = 16f
        body.setTextColor(Color.WHITE)
        body.setPadding(0, dp(10), 0, 0)
        card.addView(body)

        listBox.addView(card, cardParams())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the snapshot listener so no callbacks arrive to update views of a destroyed
        // activity; the ?. call skips removal if the listener was never set.
        liveListener?.remove()
    }

    private fun premiumButton(textValue: String): Button {
        val b = Button(this)
        b.text = textValue
        b.textSize = 15f
        b.setTextColor(Color.WHITE)
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        b.background = redBg()
        // Both minimum heights are zeroed and font padding is dropped, so the explicit padding and
        // the 82dp height from buttonParams set the button's size.
        b.minHeight = 0
        b.minimumHeight = 0
        b.includeFontPadding = false
        b.setPadding(dp(12), dp(8), dp(12), dp(8))
        return b
    }

    /**
     * Returns a new drawable on every call, so each button owns its background rather than sharing
     * one instance.
     */
    private fun redBg(): GradientDrawable {
        val d = GradientDrawable()
        d.orientation = GradientDrawable.Orientation.LEFT_RIGHT
        d.colors = intArrayOf(Color.rgb(255, 0, 0), Color.rgb(165, 0, 0))
        d.cornerRadius = dp(18).toFloat()
        d.setStroke(dp(1), Color.rgb(255, 75, 75))
        return d
    }

    /**
     * Also built fresh per call, so each card gets its own background instance.
     */
    private fun cardBg(): GradientDrawable {
        val d = GradientDrawable()
        d.setColor(Color.argb(235, 18, 18, 22))
        d.cornerRadius = dp(24).toFloat()
        d.setStroke(dp(1), Color.rgb(90, 0, 0))
        return d
    }

    /**
     * -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height.
     */
    private fun fullParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, -2)

    private fun buttonParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, dp(82)).apply {
            setMargins(0, dp(14), 0, 0)
        }

    private fun cardParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(0, dp(14), 0, dp(18))
        }

    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
