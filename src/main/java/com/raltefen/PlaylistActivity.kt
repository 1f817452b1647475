/*
 * Shows a scrolling list of playlist cards built entirely in code and fed by live Firestore
 * queries, with a button that creates a playlist and a pinned button that closes the screen.
 * onCreate builds the view tree and then starts the queries, so the card container exists before
 * any snapshot arrives. Each snapshot from any query updates the shared lists map, and then the
 * whole container is cleared and rebuilt from that map. Creating a playlist or tapping a card
 * opens PlaylistDetailActivity with the id under the PLAYLIST_ID extra. Listener registrations are
 * kept so onDestroy can remove them.
 */
package com.raltefen

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

class PlaylistActivity : AppCompatActivity() {
    private lateinit var container: LinearLayout
    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Holds each snapshot listener's registration so that onDestroy can stop the callbacks that
     * write into the views.
     */
    private val listeners = mutableListOf<ListenerRegistration>()
    /**
     * Merged results of all queries, keyed by document id, so a playlist matched by both the
     * public and the owner query appears once.
     */
    private val lists = mutableMapOf<String, Playlist>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#050505")) }
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val root = LinearLayout(this).apply { 
            orientation = LinearLayout.VERTICAL
            // The 100dp bottom padding lets the last card scroll clear of the 60dp back button,
            // which is pinned 24dp above the bottom edge.
            setPadding(dp(20), dp(40), dp(20), dp(100))
        }
        
        val title = TextView(this).apply { 
            text = "MFAH PLAYLISTS"
            textSize = 32f
            setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-condensed-medium", Typeface.BOLD)
        }
        root.addView(title)
        
        val sub = TextView(this).apply { 
            text = "CURATED PREMIUM COLLECTIONS"
            textSize = 12f
            setTextColor(Color.RED)
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.2f
            setPadding(0, dp(4), 0, dp(32))
        }
        root.addView(sub)
        
        root.addView(Button(this).apply {
            text = "CREATE PLAYLIST"
            setOnClickListener {
                // The user id is read at click time, so it can differ from the id used when the
                // owner query was set up in loadGlobalPlaylists.
                val uid = auth.currentUser?.uid
                if (uid == null) {
                    showError("Sign in to create playlists")
                    return@setOnClickListener
                }
                val input = EditText(this@PlaylistActivity).apply { hint = "Playlist title" }
                AlertDialog.Builder(this@PlaylistActivity)
                    .setTitle("Create playlist")
                    .setView(input)
                    .setNegativeButton("CANCEL", null)
                    .setPositiveButton("CREATE") { _, _ ->
                        val name = input.text.toString().trim()
                        if (name.isBlank()) {
                            showError("Enter a playlist title")
                        } else {
                            // document() with no path creates a reference with a generated id
                            // before anything is written, so the same id can be stored in the body
                            // and passed to the detail screen.
                            val doc = db.collection("playlists").document()
                            doc.set(Playlist(playlistId = doc.id, ownerUid = uid, title = name))
                                .addOnSuccessListener {
                                    // The detail screen opens only after the write succeeds; this
                                    // callback does not add the playlist to lists, which only the
                                    // snapshot listeners fill.
                                    startActivity(Intent(this@PlaylistActivity, PlaylistDetailActivity::class.java)
                                        .putExtra("PLAYLIST_ID", doc.id))
                                }
                                .addOnFailureListener { showError("Create failed: ${it.message}") }
                        }
                    }
                    .show()
            }
        })

        container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(container)
        
        scroll.addView(root)
        frame.addView(scroll)
        
        // Back Button Overlay
        val backBtn = Button(this).apply {
            text = "BACK TO HUB"
            setTextColor(Color.WHITE)
            background = getDrawable(R.drawable.glass_button_red)
            setOnClickListener { finish() }
        }
        val bp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(60)).apply { gravity = Gravity.BOTTOM; setMargins(dp(24), 0, dp(24), dp(24)) }
        frame.addView(backBtn, bp)
        
        setContentView(frame)
        // Runs last, after setContentView, because the snapshot callbacks write into container.
        loadGlobalPlaylists()
    }

    private fun loadGlobalPlaylists() {
        // The public query is always present and the owner query is added only if a user is signed
        // in now, so a signed-out user sees only public playlists.
        val queries = mutableListOf(
            db.collection("playlists").whereEqualTo("isPublic", true)
        )
        auth.currentUser?.uid?.let { uid ->
            queries.add(db.collection("playlists").whereEqualTo("ownerUid", uid))
        }
        // Ids each query currently matches, so an entry leaves the map only when no query holds it.
        val matched = queries.map { mutableSetOf<String>() }
        // Index i ties each listener to its own set in matched. Example: a user's public playlist
        // is matched by both queries, and if it turns private the public query reports REMOVED,
        // but matched[1] still holds the id, so it stays in lists.
        queries.forEachIndexed { i, query ->
            listeners += query.addSnapshotListener { snap, error ->
                if (error != null) {
                    // On error, lists and the cards are left as they were, and each failing query
                    // shows its own dialog.
                    showError("Playlist query failed: ${error.message}")
                    return@addSnapshotListener
                }
                snap?.documentChanges?.forEach { change ->
                    if (change.type == com.google.firebase.firestore.DocumentChange.Type.REMOVED) {
                        matched[i].remove(change.document.id)
                        if (matched.none { change.document.id in it }) lists.remove(change.document.id)
                    } else {
                        matched[i].add(change.document.id)
                        // ADDED and MODIFIED both replace the stored object, and playlistId is set
                        // from the document id so card clicks use the real id whatever the stored
                        // field holds.
                        lists[change.document.id] = change.document.toObject(Playlist::class.java).copy(playlistId = change.document.id)
                    }
                }
                // Cards are rebuilt from scratch on every snapshot, not patched, so the screen
                // always matches lists.
                container.removeAllViews()
                if (lists.isEmpty()) {
                    showEmpty()
                } else {
                    // sortedByDescending is stable, so playlists with equal updatedAt keep the
                    // map's insertion order.
                    lists.values.sortedByDescending { it.updatedAt }.forEach { addPlaylistCard(it) }
                }
            }
        }
    }

    private fun showError(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Playlists")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    override fun onDestroy() {
        // Removes every query listener before the activity is torn down.
        listeners.forEach { it.remove() }
        super.onDestroy()
    }

    private fun showEmpty() {
        val tv = TextView(this).apply { 
            text = "No public or saved playlists found. Create a playlist to add real MFAH content."
            setTextColor(Color.GRAY)
            gravity = Gravity.CENTER 
            setPadding(0, dp(100), 0, 0)
        }
        container.addView(tv)
    }

    private fun addPlaylistCard(p: Playlist) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = cardBg()
            setPadding(dp(16), dp(16), dp(16), dp(16))
            setGravity(Gravity.CENTER_VERTICAL)
        }
        val img = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        // The logo shows while the cover loads and also replaces it if loading fails.
        val cover = p.getBestImage()
        Glide.with(this).load(cover)
            .placeholder(R.drawable.mfah_logo)
            .error(R.drawable.mfah_logo)
            .into(img)
        card.addView(img, dp(70), dp(70))

        val details = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, 0, 0)
        }
        details.addView(TextView(this).apply { text = p.title; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; textSize = 18f })
        details.addView(TextView(this).apply { text = p.description; setTextColor(Color.LTGRAY); textSize = 12f })
        details.addView(TextView(this).apply { text = "Premium Playlist"; setTextColor(Color.RED); textSize = 10f; typeface = Typeface.DEFAULT_BOLD })
        // Width 0 with weight 1 makes the text column take the space left between the 70dp cover
        // and the 24dp play icon.
        card.addView(details, LinearLayout.LayoutParams(0, -2, 1f))

        card.addView(ImageView(this).apply { setImageResource(android.R.drawable.ic_media_play); setColorFilter(Color.WHITE) }, dp(24), dp(24))
        
        card.setOnClickListener {
            val intent = Intent(this, PlaylistDetailActivity::class.java)
            intent.putExtra("PLAYLIST_ID", p.playlistId)
            startActivity(intent)
        }

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the bottom margin spaces the cards 12dp
        // apart.
        val params = LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, dp(12)) }
        container.addView(card, params)
    }

    /**
     * Multiplies by screen density and truncates, so 16 at density 2.75 gives 44 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Builds a new drawable on each call, so every card gets its own rounded, translucent white
     * background.
     */
    private fun cardBg() = GradientDrawable().apply {
        setColor(Color.parseColor("#1AFFFFFF"))
        cornerRadius = dp(16).toFloat()
    }
}
