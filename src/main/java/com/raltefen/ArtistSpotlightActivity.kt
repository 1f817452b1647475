/*
 * Shows one artist record from the Firestore collection artist_highlights on a screen built
 * entirely in code, as a vertical layout inside a scroll view. The document id comes from an
 * intent extra, and blank ids or ids containing a slash stop before any query. A loading line is
 * shown, then the success or failure callback removes everything below the two header lines and
 * rebuilds the body. Link rows go through action, which adds a button only when validUrl accepts
 * the address and otherwise adds a "not published yet" line.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.firestore.FirebaseFirestore

class ArtistSpotlightActivity : AppCompatActivity() {
    private val db by lazy { FirebaseFirestore.getInstance() }
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        scroll.setBackgroundColor(Color.rgb(8, 8, 12))
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(36), dp(22), dp(40))
        }
        scroll.addView(content)
        setContentView(scroll)

        heading("MFAH ARTIST SPOTLIGHT", 29, Color.WHITE)
        heading("Artist information from MFAH's live catalog", 14, Color.LTGRAY)

        val artistId = intent.getStringExtra(EXTRA_DOCUMENT_ID).orEmpty()
        // document() reads a slash as a path separator, so only a single plain id is accepted.
        if (artistId.isBlank() || artistId.contains('/')) {
            heading("Artist record unavailable", 18, Color.LTGRAY)
            return
        }

        heading("Loading artist profile…", 17, Color.LTGRAY)
        // The callbacks can fire after the activity is closing, so each one checks isFinishing and
        // isDestroyed before touching views.
        db.collection("artist_highlights").document(artistId).get()
            .addOnSuccessListener { document ->
                if (isFinishing || isDestroyed) return@addOnSuccessListener
                // Keep the two header lines, drop everything below them
                content.removeViews(2, content.childCount - 2)
                if (!document.exists()) {
                    heading("This artist profile is no longer available.", 17, Color.LTGRAY)
                    return@addOnSuccessListener
                }
                val title = document.getString("title") ?: "Artist Spotlight"
                // artist is read only when artistName is null, and the title is shown only when
                // both are null or blank.
                val artistName = document.getString("artistName") ?: document.getString("artist")
                heading(artistName?.takeIf { it.isNotBlank() } ?: title, 27, Color.WHITE)
                document.getString("category")?.takeIf { it.isNotBlank() }?.let { heading(it, 16, Color.LTGRAY) }
                document.getString("bio")?.takeIf { it.isNotBlank() }?.let { heading(it, 16, Color.WHITE) }

                // Comparing with true treats a missing or null field as not live.
                val liveNow = document.getBoolean("performanceLive") == true
                val performanceUrl = document.getString("performanceUrl").orEmpty()
                section("LIVE PERFORMANCE")
                // The status text needs both the flag and a valid address, but the next line
                // checks only the flag, so action then chooses between a button and the "not
                // published yet" line.
                heading(if (liveNow && validUrl(performanceUrl)) "Live performance link available" else "No verified live performance currently available", 15, Color.LTGRAY)
                if (liveNow) action("WATCH PERFORMANCE", performanceUrl)
                section("TICKETS & PAY-PER-VIEW")
                action("VIEW TICKETS", document.getString("ticketUrl").orEmpty())
                section("MUSIC & MERCHANDISE")
                action("ARTIST STORE", document.getString("merchandiseUrl").orEmpty())
                action("MUSIC & ALBUMS", document.getString("musicUrl").orEmpty())
                section("ARTIST PROFILE")
                // profileUrl wins whenever it is non-null, even if it is empty or invalid; link is
                // read only when profileUrl is null.
                action("OFFICIAL PROFILE", document.getString("profileUrl") ?: document.getString("link").orEmpty())
                button("SHARE ARTIST SPOTLIGHT") {
                    val shareUrl = document.getString("profileUrl") ?: document.getString("link").orEmpty()
                    // With a valid profile address the shared text is the title, a dash and the
                    // address; otherwise it is the title alone.
                    val shareBody = if (validUrl(shareUrl)) "$title — $shareUrl" else title
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, shareBody)
                    }, "Share artist"))
                }
                section("CREATOR & BUSINESS TOOLS")
                heading("Scheduling, broadcasts, sales and payouts require an authorized creator account and connected MFAH services.", 15, Color.LTGRAY)
            }
            .addOnFailureListener { error ->
                if (!isFinishing && !isDestroyed) {
                    // This also removes the loading line, which sits at index 2.
                    content.removeViews(2, content.childCount - 2)
                    heading("Could not load artist profile: ${error.localizedMessage ?: "Connection error"}", 16, Color.LTGRAY)
                }
            }
    }

    /**
     * Size 19 reaches heading's bold threshold, so every section title is bold.
     */
    private fun section(text: String) = heading(text, 19, Color.rgb(255, 85, 85))
    private fun heading(text: String, sizeSp: Int, color: Int) {
        content.addView(TextView(this).apply {
            this.text = text
            textSize = sizeSp.toFloat()
            setTextColor(color)
            if (sizeSp >= 19) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setPadding(0, dp(13), 0, dp(9))
        })
    }
    private fun action(label: String, url: String) {
        // startActivity throws when no app handles the URI, and the catch turns that into a toast.
        if (validUrl(url)) button(label) { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { Toast.makeText(this, "No app available to open this link", Toast.LENGTH_SHORT).show() } }
        else heading("$label — not published yet", 14, Color.GRAY)
    }
    /**
     * Only http or https, in any case, with a non-blank host passes; text without a scheme gives a
     * null scheme, which equals() rejects.
     */
    private fun validUrl(url: String) = try { val u = Uri.parse(url.trim()); (u.scheme.equals("https", true) || u.scheme.equals("http", true)) && !u.host.isNullOrBlank() } catch (_: Exception) { false }
    private fun button(label: String, action: () -> Unit) {
        content.addView(Button(this).apply {
            text = label; textSize = 15f; setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            background = GradientDrawable().apply { setColor(Color.rgb(155, 8, 22)); cornerRadius = dp(16).toFloat() }
            setOnClickListener { action() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)).apply { topMargin = dp(10) })
    }
    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(22) is 60.5, which becomes 60.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * The intent extra key that carries the Firestore document id.
     */
    companion object { const val EXTRA_DOCUMENT_ID = "mfah.artist.document_id" }
}
