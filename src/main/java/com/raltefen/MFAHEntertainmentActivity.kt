/*
 * Builds a box-office screen entirely in code: a header, a row of category tabs that scrolls
 * sideways, and a scrolling content column that render() rebuilds from scratch. Background threads
 * fetch JSON over HTTPS: event listings once at creation, the promotional poster and video on
 * every resume, and a user's tickets or receipts on tap, authenticated with a Firebase ID token.
 * Results come back to the UI thread through runOnUiThread. Event and promotion fetches capture an
 * increasing request number, so only the newest response is applied. render() reads the shared
 * state: allEvents, the selected tab and the active poster, video and title.
 */
package com.raltefen

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth

import org.json.JSONArray
import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * The Activity uses no XML layout. content and tabs are lateinit and assigned in onCreate, so
 * anything that touches them must run after onCreate.
 */
class MFAHEntertainmentActivity : Activity() {
    private val bg = Color.rgb(12, 14, 21)
    private val panel = Color.rgb(28, 30, 40)
    private val gold = Color.rgb(233, 186, 100)
    private val muted = Color.rgb(189, 189, 198)
    private val red = Color.rgb(157, 31, 49)
    /**
     * This is replaced whole by a successful events fetch and never edited in place. It starts
     * empty, so the first render shows the empty-section placeholder.
     */
    private var allEvents = JSONArray()
    /**
     * Each counter is incremented on the UI thread before its fetch thread starts. A response is
     * applied only if the number it captured still equals the counter.
     */
    private var requestNumber = 0
    private var promotionRequestNumber = 0
    private lateinit var content: LinearLayout
    private lateinit var tabs: LinearLayout
    /**
     * Must equal one of the tab names in renderTabs, because filteredEvents and render compare
     * against those literal strings.
     */
    private var selected = "Featured"
    private val defaultPosterUrl = System.getProperty("admin.boxoffice.example", "https://admin.boxoffice.example") + "/media/boxoffice/boxoffice-default-poster.png"
    private val defaultVideoUrl = System.getProperty("admin.boxoffice.example", "https://admin.boxoffice.example") + "/media/boxoffice/boxoffice-default-video.mp4"
    /**
     * Poster and video start at the built-in defaults, so the first render already shows media
     * before any promotion arrives. A blank activeVideoUrl later removes the whole video section.
     */
    private var activePosterUrl = defaultPosterUrl
    private var activeVideoUrl = defaultVideoUrl
    private var activePromotionTitle: String? = null

    /**
     * Converts dp to pixels, rounded to the nearest pixel. For example, at density 2.75, dp(16) =
     * 44 + 0.5, which truncates to 44.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density + 0.5f).toInt()
    private fun label(value: String, size: Float = 15f, color: Int = Color.WHITE, bold: Boolean = false) = TextView(this).apply {
        text = value; textSize = size; setTextColor(color); if (bold) setTypeface(null, Typeface.BOLD)
    }
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Appends a view to content at full width and wrapped height, with a top margin given in dp.
     */
    private fun pad(view: View, top: Int = 12) { content.addView(view, LinearLayout.LayoutParams(-1,-2).apply { topMargin = dp(top) }) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = column().apply { setBackgroundColor(bg); setPadding(dp(16),dp(16),dp(16),dp(10)) }
        root.addView(label("MFAH ENTERTAINMENT", 11f, gold, true))
        root.addView(label("BOX OFFICE", 29f, Color.WHITE, true))
        val tabScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false }
        tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        tabScroll.addView(tabs); root.addView(tabScroll, LinearLayout.LayoutParams(-1,dp(58)))
        val scroll = ScrollView(this).apply { isFillViewport = true }
        // A height of 0 with weight 1 makes the scroll view fill whatever space is left below the
        // header and tabs.
        content = column(); scroll.addView(content); root.addView(scroll, LinearLayout.LayoutParams(-1,0,1f))
        // The order matters: renderTabs and render need tabs and content assigned first.
        // loadEvents runs last, so the empty state shows until data arrives.
        setContentView(root); renderTabs(); render(); loadEvents()
    }

    private fun renderTabs() {
        tabs.removeAllViews()
        listOf("Featured","Artist Spotlight","Movies","Events","Presales").forEach { name ->
            tabs.addView(label(name, 13f, Color.WHITE, true).apply {
                // The selected tab is red and the others use the panel colour.
                gravity = Gravity.CENTER; setPadding(dp(14),dp(9),dp(14),dp(9)); setBackgroundColor(if(selected==name) red else panel)
                // Rebuilds every tab so the highlight moves, then re-filters the events already
                // loaded without fetching again.
                setOnClickListener { selected = name; renderTabs(); render() }
            }, LinearLayout.LayoutParams(-2,dp(42)).apply { rightMargin = dp(6) })
        }
    }

    /**
     * Matching uses substrings of the lowercased category. "Featured" and "Events" fall through to
     * else and include everything. For example, category "Film Festival" becomes "film festival",
     * which contains "film", so it shows under Movies. A missing category gives an empty string,
     * so only the else branch or the Presales flag checks can include it.
     */
    private fun filteredEvents() = mutableListOf<JSONObject>().also { out ->
        for (i in 0 until allEvents.length()) {
            // Entries that are not JSON objects are skipped.
            val it = allEvents.optJSONObject(i) ?: continue
            val c = it.optString("category").lowercase()
            val include = when (selected) {
                "Movies" -> c.contains("movie") || c.contains("film") || c.contains("cinema")
                "Presales" -> c.contains("presale") || it.optBoolean("is_presale") || it.optBoolean("presale_enabled") || it.optString("sale_type").equals("presale", true) || it.optString("ticket_status").equals("presale", true)
                "Artist Spotlight" -> c.contains("artist") || c.contains("concert") || c.contains("music")
                else -> true
            }
            if (include) out.add(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // Promotions are fetched again each time the screen returns to the foreground, including
        // the first start right after onCreate.
        if (::content.isInitialized) loadPromotions()
    }

    private fun loadPromotions() {
        val requestId = ++promotionRequestNumber
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val endpoint = System.getProperty("admin.boxoffice.example", "https://admin.boxoffice.example") + "/api/user/v2/entertainment/promotions"
                connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000
                    readTimeout = 10000
                    requestMethod = "GET"
                }
                // Any non-2xx status throws. The catch below only logs it, so the current poster
                // and video stay as they were.
                if (connection.responseCode !in 200..299) throw IllegalStateException("Promotion HTTP ${connection.responseCode}")
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val payload = JSONObject(response)
                val defaults = payload.optJSONObject("default_media")
                val mode = payload.optString("mode")
                val promotions = payload.optJSONArray("promotions")
                // A promotion is used only when mode is exactly "promotions" and the array is
                // non-empty, and only its first element is taken.
                val promotion = if (mode == "promotions" && promotions != null && promotions.length() > 0) promotions.optJSONObject(0) else null

                // The poster falls back in this order: the promotion's https image, then the
                // server's https default, then the built-in default.
                val fallbackPoster = defaults?.optString("poster_url")?.takeIf { it.isSecureUrl() } ?: defaultPosterUrl
                val fallbackVideo = defaults?.optString("video_url")?.takeIf { it.isSecureUrl() } ?: defaultVideoUrl
                val poster = promotion?.optString("image_url")?.takeIf { it.isSecureUrl() } ?: fallbackPoster
                // Video is chosen differently from the poster. When a promotion exists, only its
                // own https video_url counts, otherwise the result is an empty string with no
                // fallback, and render then drops the video section. For example, a promotion with
                // no video_url gives "" even if default_media has one.
                val video = if (promotion != null) promotion.optString("video_url").takeIf { it.isSecureUrl() }.orEmpty() else fallbackVideo
                // A blank title becomes null, so render falls back to its tab-based heading.
                val title = promotion?.optString("title")?.takeIf { it.isNotBlank() }
                runOnUiThread { applyPromotion(requestId, poster, video, title) }
            } catch (error: Exception) {
                // Failures are only logged; the user sees nothing.
                Log.w("MFAHBoxOffice", "Promotion refresh failed", error)
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    private fun String.isSecureUrl() = startsWith("https://", ignoreCase = true)

    private fun applyPromotion(requestId: Int, poster: String, video: String, title: String?) {
        // Drops a response if a newer promotion request started after this one.
        if (requestId != promotionRequestNumber) return
        // Rebuilds only when something differs. This avoids recreating every view, and reloading
        // the poster and video, on each resume when the promotion is unchanged.
        val changed = activePosterUrl != poster || activeVideoUrl != video || activePromotionTitle != title
        activePosterUrl = poster
        activeVideoUrl = video
        activePromotionTitle = title
        if (changed) render()
    }

    private fun render() {
        // Every render discards all previous views, including any video that is playing.
        content.removeAllViews()
        val events = filteredEvents()

        val posterPanel = panel()
        // A promotion title wins. Otherwise the heading depends on whether the Artist Spotlight
        // tab is selected.
        posterPanel.addView(label(activePromotionTitle ?: if (selected == "Artist Spotlight") "ARTIST SPOTLIGHT" else "FEATURED EVENT", 12f, gold, true))
        val posterView = ImageView(this).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.rgb(9, 10, 15))
            contentDescription = "MFAH Ticket Box Office approved poster"
        }
        posterPanel.addView(posterView, LinearLayout.LayoutParams(-1, dp(270)).apply { topMargin = dp(12) })
        // Glide ties this load to the Activity's lifecycle.
        Glide.with(this).load(activePosterUrl).fitCenter().into(posterView)

        val videoView = VideoView(this).apply {
            setBackgroundColor(Color.BLACK)
            // The video view is always built, but it is only given a URI and added to the panel
            // when a video URL exists.
            if (activeVideoUrl.isNotBlank()) setVideoURI(Uri.parse(activeVideoUrl))
            setOnPreparedListener { mediaPlayer ->
                mediaPlayer.isLooping = false
                val width = mediaPlayer.videoWidth
                val height = mediaPlayer.videoHeight
                if (width > 0 && height > 0) {
                    val availableWidth = resources.displayMetrics.widthPixels - dp(64)
                    // Fits the video's aspect ratio to the screen width minus 64 dp, which covers
                    // the 16 dp padding on each side of both the root and the panel. For example,
                    // a 1080 px wide screen at density 3 gives 888 px. A 1920×1080 video then
                    // gives 888 × 1080 / 1920 = 499, which is raised to the minimum dp(220) = 660.
                    // The Long multiplication avoids Int overflow.
                    val fittedHeight = (availableWidth.toLong() * height / width).coerceAtLeast(dp(220).toLong()).toInt()
                    (layoutParams as LinearLayout.LayoutParams).height = fittedHeight
                    // Reassigning the layout params makes the view lay out again with the new
                    // height.
                    layoutParams = layoutParams
                }
                setBackgroundColor(Color.TRANSPARENT)
            }
            setOnErrorListener { _, _, _ ->
                Toast.makeText(this@MFAHEntertainmentActivity, "Box Office video could not be played.", Toast.LENGTH_LONG).show()
                // Returning true marks the error as handled, so VideoView does not show its own
                // error dialog.
                true
            }
        }
        if (activeVideoUrl.isNotBlank()) {
            posterPanel.addView(label("MFAH BOX OFFICE PROMOTIONAL VIDEO", 13f, gold, true), LinearLayout.LayoutParams(-1,-2).apply { topMargin = dp(16) })
            posterPanel.addView(videoView, LinearLayout.LayoutParams(-1, dp(420)).apply { topMargin = dp(8) })
            val mediaController = MediaController(this)
            videoView.setMediaController(mediaController)
            val playButton = label("PLAY PROMOTIONAL VIDEO", 14f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
                setPadding(dp(12), dp(14), dp(12), dp(14))
                setBackgroundColor(red)
                setOnClickListener {
                    // Playback starts only on this tap; the video never plays automatically.
                    if (activeVideoUrl.isNotBlank()) videoView.start()
                }
            }
            posterPanel.addView(playButton, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        pad(posterPanel)

        if (events.isEmpty()) {
            // The heading uses the lowercased tab name, for example "Upcoming artist spotlight
            // listings".
            val empty = panel(); val category = selected.lowercase()
            empty.addView(label("Upcoming $category listings", 19f, Color.WHITE, true))
            empty.addView(label("No published events are available in this section yet. Event posters, descriptions and ticket information will appear here when approved by MFAH.", 14f, muted, false))
            pad(empty)
        } else events.forEachIndexed { index, event -> addEvent(event, index == 0) }

        pad(label("MY BOX OFFICE", 18f, gold, true), 22)
        listOf(
            "My Tickets" to "View tickets associated with completed, verified purchases."
            ,"Receipts" to "View your completed Box Office purchase records."
            ,"MFAH ID" to "View your existing MFAH account ID and profile."
            ,"Payments" to "Ticket payment management is not yet available."
        ).forEach { (title, body) ->
            val card = panel()
            card.addView(label(title, 16f, Color.WHITE, true))
            card.addView(label(body, 13f, muted, false), LinearLayout.LayoutParams(-1,-2).apply { topMargin = dp(4) })
            when (title) {
                "My Tickets","Receipts","Payments","MFAH ID" -> {
                    card.isClickable = true
                    card.isFocusable = true
                    // Dispatches by card title: Tickets and Receipts fetch records, Payments shows
                    // a static dialog, and MFAH ID opens ProfileActivity.
                    card.setOnClickListener {
                        when (title) {
                            "My Tickets","Receipts" -> openCustomerRecords(title)
                            "Payments" -> AlertDialog.Builder(this)
                                .setTitle("BOX OFFICE PAYMENTS")
                                .setMessage("Ticket payment management is not yet available. Completed ticket purchases will appear under Receipts.")
                                .setPositiveButton("OK", null)
                                .show()
                            "MFAH ID" -> startActivity(Intent(this, ProfileActivity::class.java))
                        }
                    }
                }
                else -> Unit
            }
            pad(card, 8)
        }
    }

    /**
     * A vertical column with the panel background and 16 dp padding on every side, used for each
     * card.
     */
    private fun panel() = column().apply { setBackgroundColor(panel); setPadding(dp(16),dp(16),dp(16),dp(16)) }

    private fun addEvent(event: JSONObject, large: Boolean) {
        val card = panel()
        card.addView(label(if (large) "FEATURED EVENT" else "EVENT", 12f, gold, true))
        val imageUrl = event.optString("image_url")
        val highlightUrl = event.optString("highlight_video_url")
        // highlight_video_url takes precedence, and video_url is used only when the highlight is
        // blank.
        val videoUrl = highlightUrl.ifBlank { event.optString("video_url") }
        val posterView = ImageView(this).apply {
            setBackgroundColor(Color.rgb(48, 35, 45))
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "Event poster for ${event.optString("title", "Event")}"
        }
        // With an https video, the poster and a play panel sit side by side, each taking half the
        // width through zero width and weight 1. Otherwise the poster spans the card on its own.
        if (videoUrl.startsWith("https://", ignoreCase = true)) {
            val mediaRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            mediaRow.addView(posterView, LinearLayout.LayoutParams(0, dp(210), 1f).apply { rightMargin = dp(8) })
            val videoPanel = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(12), dp(8), dp(12))
                setBackgroundColor(Color.rgb(32, 20, 27))
                isClickable = true
                isFocusable = true
                contentDescription = "Play event highlight video"
            }
            videoPanel.addView(label("EVENT HIGHLIGHT", 11f, gold, true).apply { gravity = Gravity.CENTER })
            videoPanel.addView(label("▶", 45f, Color.WHITE, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, dp(85)))
            videoPanel.addView(label("WATCH VIDEO", 12f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
            videoPanel.setOnClickListener {
                try {
                    // Hands the URL to whatever app handles ACTION_VIEW. The catch covers the case
                    // where no activity can open it.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl)))
                } catch (error: Exception) {
                    Toast.makeText(this, "No compatible video player is available.", Toast.LENGTH_LONG).show()
                }
            }
            mediaRow.addView(videoPanel, LinearLayout.LayoutParams(0, dp(210), 1f))
            card.addView(mediaRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        } else {
            card.addView(posterView, LinearLayout.LayoutParams(-1, dp(if(large) 280 else 190)).apply { topMargin = dp(10) })
        }
        if (imageUrl.startsWith("https://")) loadPoster(posterView, imageUrl) else posterView.setImageResource(android.R.drawable.ic_menu_gallery)
        card.addView(label(event.optString("title","Event"), 21f, Color.WHITE, true), LinearLayout.LayoutParams(-1,-2).apply { topMargin = dp(12) })
        // optString turns a JSON null into the text "null", so that value is filtered along with
        // blanks. For example, venue "Hall", an empty city and region "TX" give "Hall · TX".
        val place = listOf(event.optString("venue"), event.optString("city"), event.optString("region")).filter { it.isNotBlank() && it != "null" }.joinToString(" · ")
        // The start time is shown as the raw string. Blank parts are dropped before joining with "
        // |  ".
        card.addView(label(listOf(event.optString("starts_at"), place).filter { it.isNotBlank() }.joinToString("  |  "), 13f, gold, false), LinearLayout.LayoutParams(-1,-2).apply { topMargin = dp(6) })
        card.addView(label(event.optString("description").takeIf { it.isNotBlank() && it != "null" } ?: "Event details will be announced soon.", 14f, muted, false), LinearLayout.LayoutParams(-1,-2).apply { topMargin = dp(9) })
        val url = event.optString("purchase_url")
        // Only partner events with an https purchase URL get a red, clickable button that opens
        // the link externally. All others get a grey label with no click action.
        val externalAllowed = event.optString("source_type") == "partner" && url.startsWith("https://")
        card.addView(label(if(externalAllowed) "VIEW PARTNER TICKETS" else "TICKET CHECKOUT COMING SOON", 13f, Color.WHITE, true).apply {
            gravity=Gravity.CENTER; setPadding(dp(12),dp(13),dp(12),dp(13)); setBackgroundColor(if(externalAllowed) red else Color.rgb(75,77,86))
            if(externalAllowed) setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }, LinearLayout.LayoutParams(-1,-2).apply { topMargin = dp(14) })
        pad(card)
    }

    private fun loadPoster(view: ImageView, address: String) = Thread {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(address).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                instanceFollowRedirects = false
            }
            if (connection.responseCode != 200) return@Thread
            val type = connection.contentType ?: return@Thread
            if (!type.startsWith("image/")) return@Thread
            val length = connection.contentLengthLong
            if (length !in 1..5_000_000) return@Thread
            val bytes = connection.inputStream.use { it.readBytes() }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@Thread
            // Sets the bitmap only while the Activity is not finishing and the view still has a
            // parent.
            runOnUiThread { if (!isFinishing && view.parent != null) view.setImageBitmap(bitmap) }
        } catch (_: Exception) {
        } finally {
            connection?.disconnect()
        }
    }.start()

    private fun loadEvents() {
        // Uses the same stale-response check as the promotions fetch, with its own counter.
        val request = ++requestNumber
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val endpoint = System.getProperty("admin.boxoffice.example", "https://admin.boxoffice.example") + "/api/user/v2/entertainment/events"
                connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 10000; requestMethod = "GET"
                }
                // Only an exact 200 is accepted. A response without a "data" array makes
                // getJSONArray throw, which also lands in the catch.
                if (connection.responseCode != 200) throw Exception("HTTP ${connection.responseCode}")
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val events = JSONObject(response).getJSONArray("data")
                runOnUiThread {
                    // The result is dropped if the Activity is finishing or a newer request has
                    // started.
                    if (!isFinishing && request == requestNumber) {
                        allEvents = events
                        render()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    if (!isFinishing && request == requestNumber) {
                        // On failure the events already loaded stay on screen; only a toast
                        // appears.
                        Toast.makeText(this, "Events could not be refreshed. Please try again later.", Toast.LENGTH_LONG).show()
                    }
                }
            } finally {
                connection?.disconnect()
            }
        }.start()
    }

    private fun openCustomerRecords(section: String) {
        val user = FirebaseAuth.getInstance().currentUser
        // Without a signed-in Firebase user, this explains and returns before any network call.
        if (user == null) {
            AlertDialog.Builder(this)
                .setTitle("Sign in required")
                .setMessage("Sign in to your MFAH account to view $section.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // The dialog is shown right away with a loading message, and the later result replaces
        // that message.
        val dialog = AlertDialog.Builder(this)
            .setTitle(section)
            .setMessage("Loading your records...")
            .setNegativeButton("Close", null)
            .create()
        dialog.show()

        // getIdToken(false) returns the cached token unless it has expired. The success listener
        // runs on the main thread, which then starts the network thread.
        user.getIdToken(false).addOnSuccessListener { tokenResult ->
            val token = tokenResult.token
            if (token.isNullOrBlank()) {
                dialog.setMessage("Unable to authenticate. Please sign in again.")
                return@addOnSuccessListener
            }
            Thread {
                var connection: HttpURLConnection? = null
                try {
                    // "My Tickets" maps to the my-tickets path; any other section maps to
                    // receipts.
                    val path = if (section == "My Tickets") "my-tickets" else "receipts"
                    connection = (URL(System.getProperty("admin.boxoffice.example", "https://admin.boxoffice.example") + "/api/user/v2/entertainment/$path").openConnection() as HttpURLConnection).apply {
                        requestMethod = "GET"
                        connectTimeout = 10000
                        readTimeout = 10000
                        setRequestProperty("Authorization", "Bearer $token")
                        setRequestProperty("Accept", "application/json")
                    }
                    val statusCode = connection.responseCode
                    if (statusCode != HttpURLConnection.HTTP_OK) {
                        // The message of this exception is what the catch block shows to the user.
                        // A 401 gets its own sign-in prompt.
                        throw IllegalStateException(if (statusCode == 401) "Your session expired. Sign in again." else "Records unavailable (HTTP $statusCode).")
                    }
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val records = JSONObject(response).optJSONArray("data") ?: JSONArray()
                    // At most the first 20 records are formatted, and non-object entries are
                    // skipped.
                    val details = (0 until minOf(records.length(), 20)).mapNotNull { index ->
                        val record = records.optJSONObject(index) ?: return@mapNotNull null
                        val title = record.optString("title", "Event")
                        if (section == "My Tickets") {
                            "$title\nTicket: ${record.optString("ticket_code", "-")}\nStatus: ${record.optString("status", "-")}\nDate: ${record.optString("starts_at", "-")}"
                        } else {
                            val totalCents = record.optLong("total_cents", 0L)
                            val currency = record.optString("currency", "USD").uppercase(Locale.ROOT)
                            // Converts cents to a decimal amount using Locale.US so the separator
                            // is always a dot. For example, 12345 cents with currency "usd" shows
                            // as "USD 123.45".
                            val amount = String.format(Locale.US, "%.2f", totalCents / 100.0)
                            "$title\nOrder: ${record.optString("id", "-")}\nPaid: ${record.optString("paid_at", "-")}\nAmount: $currency $amount"
                        }
                    }.joinToString("\n\n--------------------\n\n")
                    // No records give an empty joined string, which falls back to a message such
                    // as "No completed receipts found for this account."
                    val finalMessage = details.ifBlank { "No completed ${section.lowercase(Locale.ROOT)} found for this account." }
                    runOnUiThread {
                        // Updates the dialog only if the user has not closed it and the Activity
                        // is still running.
                        if (!isFinishing && dialog.isShowing) dialog.setMessage(finalMessage)
                    }
                } catch (error: Exception) {
                    runOnUiThread {
                        if (!isFinishing && dialog.isShowing) dialog.setMessage(error.message ?: "Unable to load records.")
                    }
                } finally {
                    connection?.disconnect()
                }
            }.start()
        }.addOnFailureListener {
            // Runs when the token itself could not be obtained; no request is sent.
            if (!isFinishing && dialog.isShowing) dialog.setMessage("Unable to verify login. Please sign in again.")
        }
    }
}
