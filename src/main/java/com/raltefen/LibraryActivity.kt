/*
 * Builds a library screen entirely in code. It shows a title, a link to the catalog, a horizontal
 * row of genre chips taken from RadioRepository.categories, a create-playlist button, and the
 * signed-in user's playlists read from the Firestore "playlists" collection. onCreate builds the
 * view tree, assigns playlistContainer and then calls loadPlaylists. That method queries by
 * ownerUid and calls addPlaylistCard for each result. createPlaylist writes a new document and, on
 * success, reloads the whole list, so playlistContainer is the one piece of state these paths
 * share.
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
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

import java.util.UUID

class LibraryActivity : AppCompatActivity() {

    private val db = FirebaseFirestore.getInstance()
    private val auth = FirebaseAuth.getInstance()
    /**
     * Assigned in onCreate before loadPlaylists runs. Reading it earlier throws
     * UninitializedPropertyAccessException, and both Firestore success callbacks write into it.
     */
    private lateinit var playlistContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.parseColor("#050505"))

        // Background Watermark
        val watermark = ImageView(this)
        watermark.setImageResource(R.drawable.mfah_logo)
        watermark.scaleType = ImageView.ScaleType.CENTER_INSIDE
        watermark.alpha = 0.05f
        // -1 is MATCH_PARENT. The watermark is added to the FrameLayout first, so it draws beneath
        // the scroll view and back button added later.
        root.addView(watermark, FrameLayout.LayoutParams(-1, -1))

        val scroll = ScrollView(this)
        // Stretches the content to at least the viewport height, so the column fills the screen
        // even when the list is short.
        scroll.isFillViewport = true
        
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // The 100dp bottom padding keeps the last card reachable under the floating back button,
        // which takes 60dp of height plus a 24dp bottom margin, 84dp in all.
        layout.setPadding(dp(20), dp(40), dp(20), dp(100))

        // Title Section
        val title = TextView(this).apply {
            text = "MFAH LIBRARY"
            textSize = 32f
            setTextColor(Color.WHITE)
            typeface = Typeface.create("sans-serif-condensed-medium", Typeface.BOLD)
            letterSpacing = 0.05f
        }
        layout.addView(title)
        
        val subtitle = TextView(this).apply {
            text = "YOUR PREMIUM PLAYLISTS & GENRES"
            textSize = 12f
            setTextColor(Color.parseColor("#FF1A1A"))
            typeface = Typeface.DEFAULT_BOLD
            letterSpacing = 0.2f
            setPadding(0, dp(4), 0, dp(24))
        }
        layout.addView(subtitle)

        // Catalog Button
        val catalogBtn = Button(this).apply {
            text = "MUSIC & VIDEO CATALOG"
            setOnClickListener { startActivity(Intent(this@LibraryActivity, CatalogActivity::class.java)) }
        }
        layout.addView(catalogBtn)
        
        // Genre Filter Row
        val genreTitle = TextView(this).apply {
            text = "DISCOVER BY GENRE"
            setTextColor(Color.GRAY)
            textSize = 10f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(12))
        }
        layout.addView(genreTitle)

        val genreScroll = HorizontalScrollView(this).apply {
            isFillViewport = true
            // A zero scrollbar size hides the scrollbar of the genre row.
            scrollBarSize = 0
            val genreContainer = LinearLayout(this@LibraryActivity).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            // One chip per category, in the repository's order. An empty list leaves the row
            // empty.
            RadioRepository.categories.forEach { category ->
                val genreBtn = TextView(this@LibraryActivity).apply {
                    text = category
                    setTextColor(Color.WHITE)
                    background = cardBg()
                    setPadding(dp(16), dp(8), dp(16), dp(8))
                    layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
                        setMargins(0, 0, dp(8), 0)
                    }
                    setOnClickListener {
                        // Open the radio screen filtered by this genre
                        val intent = Intent(this@LibraryActivity, RadioActivity::class.java).apply {
                            // The category string travels under the "FILTER_CATEGORY" key, so
                            // RadioActivity has to read the same key.
                            putExtra("FILTER_CATEGORY", category)
                        }
                        startActivity(intent)
                    }
                }
                genreContainer.addView(genreBtn)
            }
            addView(genreContainer)
        }
        layout.addView(genreScroll, LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(0, 0, 0, dp(32))
        })

        // Create Playlist Button
        val createBtn = Button(this).apply {
            text = "+ CREATE NEW PLAYLIST"
            setTextColor(Color.WHITE)
            typeface = Typeface.DEFAULT_BOLD
            background = redBg()
            setOnClickListener { showCreatePlaylistDialog() }
        }
        layout.addView(createBtn, LinearLayout.LayoutParams(-1, dp(60)))

        // Starts empty. loadPlaylists clears it and fills it with either cards or a placeholder
        // message.
        playlistContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(24), 0, 0)
        }
        layout.addView(playlistContainer)

        scroll.addView(layout)
        // The scroll view is added after the watermark and before the back button, so the button
        // floats above the scrolling content and stays pinned to the bottom.
        root.addView(scroll)
        
        // Floating Back Button
        val backBtn = Button(this).apply {
            text = "BACK TO HUB"
            setTextColor(Color.WHITE)
            background = getDrawable(R.drawable.glass_button_red)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setOnClickListener { finish() }
        }
        root.addView(backBtn, FrameLayout.LayoutParams(-1, dp(60)).apply {
            gravity = Gravity.BOTTOM
            setMargins(dp(24), 0, dp(24), dp(24))
        })

        setContentView(root)
        // Called last because the query's callback writes into playlistContainer, which must
        // already exist.
        loadPlaylists()
    }

    private fun showCreatePlaylistDialog() {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        val input = EditText(this).apply {
            hint = "Playlist Name"
            setHintTextColor(Color.GRAY)
            setTextColor(Color.WHITE)
        }
        container.addView(input)
        
        val genreInput = EditText(this).apply {
            hint = "Genre (e.g. Rap, R&B, Soul)"
            setHintTextColor(Color.GRAY)
            setTextColor(Color.WHITE)
        }
        container.addView(genreInput, LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(0, dp(16), 0, 0)
        })

        builder.setView(container)
        builder.setTitle("NEW PLAYLIST")
        // Both fields are trimmed. A name that is blank after trimming closes the dialog and does
        // nothing. An empty genre is still accepted and stored as the description.
        builder.setPositiveButton("CREATE") { _, _ ->
            val name = input.text.toString().trim()
            val genre = genreInput.text.toString().trim()
            if (name.isNotEmpty()) createPlaylist(name, genre)
        }
        builder.setNegativeButton("CANCEL", null)
        builder.show()
    }

    private fun createPlaylist(name: String, genre: String) {
        // With no signed-in user it returns silently, with no toast and no write.
        val uid = auth.currentUser?.uid ?: return
        // The id is generated on the client so the document key is known before the write and can
        // also be stored inside the object.
        val playlistId = UUID.randomUUID().toString()
        val playlist = Playlist(
            playlistId = playlistId,
            ownerUid = uid,
            title = name,
            description = genre,
            createdAt = System.currentTimeMillis()
        )
        
        // set() writes to that exact key. On success the list is reloaded from the server instead
        // of a card being appended locally.
        db.collection("playlists").document(playlistId).set(playlist)
            .addOnSuccessListener {
                Toast.makeText(this, "Playlist Created", Toast.LENGTH_SHORT).show()
                loadPlaylists()
            }
            .addOnFailureListener { e -> 
                Toast.makeText(this, "Create failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    private fun loadPlaylists() {
        // With no signed-in user it returns without touching the list. The list only changes when
        // the query succeeds.
        val uid = auth.currentUser?.uid ?: return
        db.collection("playlists").whereEqualTo("ownerUid", uid).get()
            .addOnSuccessListener { documents ->
                playlistContainer.removeAllViews()
                if (documents.isEmpty) {
                    playlistContainer.addView(TextView(this).apply {
                        text = "No playlists found. Create one above."
                        setTextColor(Color.GRAY)
                        gravity = Gravity.CENTER
                        setPadding(0, dp(40), 0, 0)
                    })
                } else {
                    for (doc in documents) {
                        // The id is overwritten with doc.id, so the card always carries the real
                        // document key even if the stored field is missing or differs.
                        val playlist = doc.toObject(Playlist::class.java).copy(playlistId = doc.id)
                        addPlaylistCard(playlist)
                    }
                }
            }
    }

    private fun addPlaylistCard(playlist: Playlist) {
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(16), dp(16), dp(16))
            background = cardBg()
            gravity = Gravity.CENTER_VERTICAL
        }
        
        // The logo is set right away, and Glide then replaces it with getBestImage(). If that load
        // fails, Glide shows the logo again through error().
        val image = ImageView(this).apply {
            setImageResource(R.drawable.mfah_logo)
            scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(this@LibraryActivity)
                .load(playlist.getBestImage())
                .placeholder(R.drawable.mfah_logo)
                .error(R.drawable.mfah_logo)
                .into(this)
        }
        card.addView(image, LinearLayout.LayoutParams(dp(60), dp(60)))
        
        val textLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, 0, 0)
            addView(TextView(this@LibraryActivity).apply {
                text = playlist.title
                textSize = 18f
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
            })
            addView(TextView(this@LibraryActivity).apply {
                text = playlist.description
                textSize = 14f
                setTextColor(Color.LTGRAY)
            })
        }
        // The text column has no weight, so it takes only the width of its longest line.
        card.addView(textLayout)
        
        card.setOnClickListener {
            val intent = Intent(this, PlaylistDetailActivity::class.java)
            // The detail screen receives the Firestore document id under "PLAYLIST_ID".
            intent.putExtra("PLAYLIST_ID", playlist.playlistId)
            startActivity(intent)
        }
        
        playlistContainer.addView(card, LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(0, 0, 0, dp(12))
        })
    }

    /**
     * Returns a new drawable on each call, a solid red fill with 12dp corners.
     */
    private fun redBg(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.rgb(200, 0, 0))
            cornerRadius = dp(12).toFloat()
        }
    }

    /**
     * Each call creates a new instance, so chips and cards never share one drawable's bounds. The
     * fill is white at alpha 30 of 255 and the border is white at alpha 50. The stroke width is 1
     * raw pixel, not dp.
     */
    private fun cardBg(): GradientDrawable {
        return GradientDrawable().apply {
            setColor(Color.argb(30, 255, 255, 255))
            cornerRadius = dp(16).toFloat()
            setStroke(1, Color.argb(50, 255, 255, 255))
        }
    }

    /**
     * Multiplies by the screen density and truncates toward zero. For example, at density 2.75,
     * dp(20) is 55 pixels and dp(60) is 165 pixels.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
