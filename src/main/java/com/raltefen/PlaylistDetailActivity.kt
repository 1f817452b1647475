package com.raltefen

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.fixtures.FilmFixtures

import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every Firestore query and write on this screen is scoped to playlistId, with items kept in the
 * separate playlist_items collection and linked by their playlistId field.
 */
class PlaylistDetailActivity : AppCompatActivity() {

    /**
     * Read only in addCatalogTrack, to require a signed-in user and to stamp addedByUid on new items.
     */
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    /**
     * Assigned once in onCreate; the early finish there means it is never blank by the time any
     * view or query uses it.
     */
    internal lateinit var playlistId: String
    /**
     * Holds one row per playlist item; loadItems clears and refills it on every reload.
     */
    private lateinit var itemContainer: LinearLayout
    private lateinit var titleTv: TextView
    private lateinit var descTv: TextView
    private lateinit var coverIv: ImageView
    private val catalogRepository = CatalogRepository()
    /**
     * Created in setupPlayback and released then nulled in onDestroy, so it is null only before
     * onCreate or after destruction.
     */
    private var playbackBridge: MfahPlaybackBridge? = null
    /**
     * Together with resolvingItemId, marks the play request in flight; a non-null resolvingItemId
     * means a resolve is running for that item id.
     */
    private var resolveJob: Job? = null
    internal var resolvingItemId: String? = null
    /**
     * Items from the last successful loadItems, sorted by sortOrder with missing orders last; the
     * play resolver reads it to build the queue. It starts empty, so a play
     * request before the first load sees no items.
     */
    internal var loadedPlaylistItems: List<PlaylistItem> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedId = intent.getStringExtra("PLAYLIST_ID")
            ?: intent.data?.takeIf { it.scheme == "mfah" && it.host == "playlist" }?.lastPathSegment
        playlistId = sharedId?.trim().orEmpty()
        // A missing or whitespace-only id closes the screen before any view is built or any
        // Firestore call is made.
        if (playlistId.isEmpty()) { finish(); return }

        // buildScreen must run before loadPlaylistData, because the load callbacks write into the
        // lateinit views it creates.
        setupPlayback()
        buildScreen()
        loadPlaylistData()
    }

    private fun setupPlayback() {
        playbackBridge = MfahPlaybackBridge(
            this,
            onReady = {},
            onFailure = { message ->
                if (!isFinishing && !isDestroyed) {
                    Toast.makeText(this, "Playback unavailable: $message", Toast.LENGTH_LONG).show()
                }
            }
        )
    }

    /**
     * Builds the whole screen in code: a FrameLayout stacks the scrolling content and a floating
     * back button pinned to the bottom.
     */
    private fun buildScreen() {
        val root = FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#050505")) }
        val scroll = ScrollView(this).apply { isFillViewport = true }
        val layout = LinearLayout(this).apply {
            // The 120dp bottom padding leaves room so the last rows can scroll clear of the 60dp
            // back button and its 24dp bottom margin.
            orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(40), dp(20), dp(120))
        }

        // Header / Cover Art Area (Centered)
        val header = LinearLayout(this).apply { 
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        coverIv = ImageView(this).apply {
            setImageResource(R.drawable.mfah_logo)
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LinearLayout.LayoutParams(dp(200), dp(200)).apply { setMargins(0,0,0,dp(24)) }
        }
        header.addView(coverIv)

        titleTv = TextView(this).apply { textSize = 28f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER }
        header.addView(titleTv)
        
        descTv = TextView(this).apply { textSize = 14f; setTextColor(Color.LTGRAY); gravity = Gravity.CENTER; setPadding(0, dp(8), 0, dp(24)) }
        header.addView(descTv)
        
        val topActions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val addBtn = Button(this).apply { 
            text = "+ ADD MEDIA"; setTextColor(Color.WHITE); background = redBg()
            setPadding(dp(24), 0, dp(24), 0)
            setOnClickListener { showAddItemDialog() } 
        }
        topActions.addView(addBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(50)))
        
        val editBtn = Button(this).apply {
            text = "EDIT"; setTextColor(Color.WHITE); background = cardBg()
            setOnClickListener { showEditPlaylistDialog() }
        }
        topActions.addView(editBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(50)).apply { setMargins(dp(12), 0, 0, 0) })
        
        val shareBtn = Button(this).apply {
            text = "SHARE"; setTextColor(Color.WHITE); background = cardBg()
            setOnClickListener {
                val shareUri = Uri.Builder().scheme("mfah").authority("playlist").appendPath(playlistId).build()
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${titleTv.text}\n$shareUri"), "Share playlist"))
            }
        }
        topActions.addView(shareBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(50)).apply { setMargins(dp(12), 0, 0, 0) })
        header.addView(topActions)
        layout.addView(header)

        itemContainer = LinearLayout(this).apply { 
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(32), 0, 0) 
        }
        layout.addView(itemContainer)

        scroll.addView(layout)
        root.addView(scroll)
        
        // Floating Back Button
        val backBtn = Button(this).apply {
            text = "BACK"; setTextColor(Color.WHITE)
            background = getDrawable(R.drawable.glass_button_red)
            setOnClickListener { finish() }
        }
        // Gravity BOTTOM inside the FrameLayout keeps the button over the scroll content instead
        // of scrolling with it.
        root.addView(backBtn, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(60)).apply { gravity = Gravity.BOTTOM; setMargins(dp(24), 0, dp(24), dp(24)) })
        
        setContentView(root)
    }

    /**
     * If the document is missing or cannot be mapped, toObject yields null and nothing happens;
     * items are loaded only after the header data arrives.
     */
    private fun loadPlaylistData() {
        db.collection("playlists").document(playlistId).get()
            .addOnSuccessListener { doc ->
                if (isFinishing || isDestroyed) return@addOnSuccessListener
                doc.toObject(Playlist::class.java)?.let { pl ->
                    titleTv.text = pl.title
                    descTv.text = pl.description
                    // Glide shows the logo while loading and also when bestImage is null or fails
                    // to load.
                    Glide.with(this).load(pl.getBestImage()).placeholder(R.drawable.mfah_logo).error(R.drawable.mfah_logo).into(coverIv)
                    loadItems()
                }
            }
            .addOnFailureListener { error ->
                Toast.makeText(
                    this,
                    "Unable to load playlist: ${error.localizedMessage ?: "Unknown error"}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Fetches every item of this playlist and copies the Firestore document id into itemId, so
     * itemId matches the document later updated or deleted. Items without sortOrder sort last via
     * Long.MAX_VALUE, so orders 2, null, 0 become 0, 2, null; sortedBy is stable, so several null
     * orders keep query order.
     */
    internal fun loadItems() {
        db.collection("playlist_items").whereEqualTo("playlistId", playlistId).get()
            .addOnSuccessListener { result ->
                if (isFinishing || isDestroyed) return@addOnSuccessListener
                loadedPlaylistItems = result.documents
                    .mapNotNull { snapshot ->
                        snapshot.toObject(PlaylistItem::class.java)?.copy(
                            itemId = snapshot.id
                        )
                    }
                    .sortedBy { it.sortOrder ?: Long.MAX_VALUE }
                // Rows are rebuilt from scratch, so repeated reloads never duplicate rows; this
                // pass sorts on the raw sortOrder field with the same null-last rule.
                itemContainer.removeAllViews()
                result.documents
                    .sortedBy { it.getLong("sortOrder") ?: Long.MAX_VALUE }
                    .forEach { snapshot ->
                        snapshot.toObject(PlaylistItem::class.java)?.copy(itemId = snapshot.id)?.let { addItemView(it) }
                    }
            }
            .addOnFailureListener { error ->
                Toast.makeText(
                    this,
                    "Unable to load playlist items: ${error.localizedMessage ?: "Unknown error"}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Builds one row: artwork, title and subtitle, and a more icon whose tap opens the item
     * actions instead of playing.
     */
    private fun addItemView(item: PlaylistItem) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(12), 0, dp(12)); isClickable = true; isFocusable = true
        }
        val iv = ImageView(this).apply {
            setImageResource(R.drawable.mfah_logo)
            scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(this@PlaylistDetailActivity).load(item.getBestImage()).placeholder(R.drawable.mfah_logo).error(R.drawable.mfah_logo).into(this)
        }
        row.addView(iv, LinearLayout.LayoutParams(dp(50), dp(50)))

        val info = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, 0, 0) }
        info.addView(TextView(this).apply { text = item.title; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD })
        info.addView(TextView(this).apply { text = item.subtitle; setTextColor(Color.GRAY); textSize = 12f })
        // Zero width with weight 1 lets the text column take the space left between the artwork
        // and the more icon.
        row.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        row.addView(ImageView(this).apply { 
            setImageResource(android.R.drawable.ic_menu_more); setColorFilter(Color.WHITE)
            setOnClickListener { showItemActions(item) }
        }, dp(24), dp(24))

        // The row itself is passed along so it can be disabled while its item resolves.
        row.setOnClickListener { playPlaylistItem(item, row) }

        itemContainer.addView(row)
    }

    /**
     * A second tap on the item already resolving is ignored; a tap on a different item cancels the
     * running job and starts a new one.
     */
    private fun playPlaylistItem(item: PlaylistItem, row: LinearLayout) {
        if (resolvingItemId != null) {
            if (resolvingItemId == item.itemId) return
            resolveJob?.cancel()
        }
        resolvingItemId = item.itemId
        // A disabled view does not perform clicks, so the row cannot queue a second request while
        // it resolves.
        row.isEnabled = false

        resolveJob = lifecycleScope.launch {
            // The resolver re-enables the row and clears the marker in its finally, so a cancelled
            // or failed resolve never leaves the row disabled.
            PlayPlaylistItemResolver(item, this@PlaylistDetailActivity, row).run()
        }
    }

    /**
     * Maps an error message to user text by prefix after trimming, checked in order;
     * "ASSET_NOT_FOUND: 42" gives the not-available text, "timeout" gives "Unable to play item:
     * timeout", and a null or blank message gives the generic text.
     */
    internal fun playbackErrorMessage(error: Exception): String {
        val message = error.message?.trim().orEmpty()
        return when {
            message.startsWith("ASSET_NOT_FOUND") ->
                "This playlist item is no longer available in the MFAH catalogue."
            message.startsWith("SOURCE_INCOMPATIBLE") ->
                "The saved playlist source does not match the current MFAH catalogue source."
            message.startsWith("SOURCE_UNAVAILABLE") ->
                "The original media source is unavailable."
            message.isNotEmpty() -> "Unable to play item: $message"
            else -> "Unable to play this playlist item."
        }
    }

    /**
     * The fields start with the current header text; UPDATE writes title and description and then
     * reloads the header, which also reloads items.
     */
    private fun showEditPlaylistDialog() {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24),dp(24),dp(24),dp(24)) }
        val nameEt = EditText(this).apply { hint = "Playlist Title"; setTextColor(Color.WHITE); setText(titleTv.text) }
        val descEt = EditText(this).apply { hint = "Description"; setTextColor(Color.WHITE); setText(descTv.text) }
        layout.addView(nameEt); layout.addView(descEt)
        builder.setView(layout)
        builder.setTitle("EDIT PLAYLIST")
        builder.setPositiveButton("UPDATE") { _, _ ->
            val updates = mapOf("title" to nameEt.text.toString(), "description" to descEt.text.toString())
            // Firestore update fails when the document does not exist, which surfaces through the
            // failure toast.
            db.collection("playlists").document(playlistId).update(updates)
                .addOnSuccessListener { loadPlaylistData() }
                .addOnFailureListener { Toast.makeText(this, "Update failed: ${it.message}", Toast.LENGTH_LONG).show() }
        }
        // DELETE sits on the negative button and opens a second confirmation; the deletion itself
        // runs in lifecycleScope through deletePlaylist with this activity.
        builder.setNegativeButton("DELETE") { _, _ ->
            AlertDialog.Builder(this)
                .setTitle("Delete this playlist?")
                .setMessage("This removes the playlist and its saved items. Original media is preserved.")
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("DELETE") { _, _ ->
                    lifecycleScope.launch { DeletePlaylistCoroutine(this@PlaylistDetailActivity).run() }
                }
                .show()
        }
        builder.show()
    }

    /**
     * Choice 0 opens the catalog picker; 1 and 2 go to showVideoPicker, where which == 1 selects
     * movies and 2 selects series episodes.
     */
    private fun showAddItemDialog() {
        AlertDialog.Builder(this)
            .setTitle("ADD TO PLAYLIST")
            .setItems(arrayOf("Music and music videos", "Movies", "Series episodes")) { _, which ->
                if (which == 0) showAddCatalogDialog() else showVideoPicker(which == 1)
            }
            .setNegativeButton("CANCEL", null)
            .show()
    }

    /**
     * Builds candidate items from fixtures only; nothing is saved until one is picked.
     */
    private fun showVideoPicker(movies: Boolean) {
        val options = if (movies) {
            FilmFixtures.getFilmFixtures().map { film ->
                PlaylistItem(
                    contentId = film.id.toString(),
                    contentType = "film",
                    title = film.title,
                    subtitle = film.creatorName,
                    imageUrl = film.posterUrl,
                    mediaUrl = film.videoUrl
                )
            }
        } else {
            // Flattens series, then seasons, then episodes into one list, titled like "Show S1 E2:
            // Pilot"; an episode with a blank thumbnail falls back to the series poster.
            CreatorFixtures.getSitcomFixtures().flatMap { series ->
                series.seasons.flatMap { season ->
                    season.episodes.map { episode ->
                        PlaylistItem(
                            albumId = series.id,
                            contentId = episode.id.toString(),
                            contentType = "episode",
                            title = "${series.title} S${season.seasonNumber} E${episode.episodeNumber}: ${episode.title}",
                            subtitle = series.title,
                            imageUrl = episode.thumbnailUrl.takeIf { it.isNotBlank() } ?: series.posterUrl,
                            mediaUrl = episode.videoUrl
                        )
                    }
                }
            }
        }

        // The titles keep the order of options, so the chosen index points straight into options.
        AlertDialog.Builder(this)
            .setTitle(if (movies) "MOVIES" else "SERIES EPISODES")
            .setItems(options.map { it.title }.toTypedArray()) { _, which ->
                lifecycleScope.launch { AddVideoToPlaylistCoroutine(this@PlaylistDetailActivity, options, which).run() }
            }
            .setNegativeButton("CANCEL", null)
            .show()
    }

    /**
     * Uses cached catalog sections when there are any, otherwise fetches the dashboard; distinctBy
     * keeps the first track for each id.
     */
    private fun showAddCatalogDialog() {
        lifecycleScope.launch {
            try {
                val cachedSections = CatalogStore.state.value.resolvedSections()
                val sections = cachedSections.ifEmpty {
                    catalogRepository.getDashboard()
                }
                val tracks = collectCatalogTracks(sections).distinctBy { it.id }

                if (tracks.isEmpty()) {
                    Toast.makeText(
                        this@PlaylistDetailActivity,
                        "No songs are available in the MFAH catalogue.",
                        Toast.LENGTH_LONG
                    ).show()
                    return@launch
                }

                showCatalogSongPicker(tracks)
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine ends quietly when the lifecycle ends
                // instead of showing an error toast.
                if (error is CancellationException) throw error
                Toast.makeText(
                    this@PlaylistDetailActivity,
                    "Unable to load MFAH catalogue: ${error.localizedMessage ?: "Unknown error"}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Builds a search field, a results list fixed at 420dp, and a SEARCH button; the list filters
     * only when SEARCH is pressed, not while typing.
     */
    private fun showCatalogSongPicker(tracks: List<MfaTrack>) {
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
        }
        val searchField = EditText(this).apply {
            hint = "Search song, artist, or album"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.GRAY)
        }
        val resultsScroll = ScrollView(this)
        val resultsList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        resultsScroll.addView(resultsList)
        container.addView(searchField)
        container.addView(
            resultsScroll,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(420))
        )

        // The dialog is created before the SEARCH button and the rows, so their click handlers can
        // hold it and dismiss it after an add.
        val dialog = AlertDialog.Builder(
            this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
            .setTitle("ADD MUSIC OR VIDEO FROM MFAH CATALOG")
            .setView(container)
            .setNegativeButton("CLOSE", null)
            .create()

        container.addView(
            Button(this).apply {
                text = "SEARCH"
                setTextColor(Color.WHITE)
                background = cardBg()
                setOnClickListener { renderSongs(resultsList, tracks, dialog, searchField.text.toString()) }
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50))
        )

        // The first render runs with an empty query once the dialog shows, listing the first 75
        // tracks.
        dialog.setOnShowListener {
            renderSongs(resultsList, tracks, dialog, "")
        }
        dialog.show()
    }

    /**
     * Clears the list and redraws matches; the query is trimmed and lowercased, and an empty query
     * matches every track.
     */
    private fun renderSongs(
        resultsList: LinearLayout,
        tracks: List<MfaTrack>,
        dialog: AlertDialog,
        query: String
    ) {
        resultsList.removeAllViews()
        val searchable = query.trim().lowercase()
        val matches = tracks
            .filter { searchable.isEmpty() || it.matches(searchable) }
            .take(75)

        if (matches.isEmpty()) {
            resultsList.addView(
                TextView(this).apply {
                    text = "No matching songs found."
                    setTextColor(Color.GRAY)
                    setPadding(dp(8), dp(20), dp(8), dp(20))
                }
            )
            return
        }

        matches.forEach { track ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(4), dp(10), dp(4), dp(10))
            }
            val art = ImageView(this).apply {
                setImageResource(R.drawable.mfah_logo)
                scaleType = ImageView.ScaleType.CENTER_CROP
                // A null artwork URL falls back to the logo resource.
                Glide.with(this@PlaylistDetailActivity).load(bestTrackArtwork(track) ?: R.drawable.mfah_logo)
                    .placeholder(R.drawable.mfah_logo)
                    .error(R.drawable.mfah_logo)
                    .into(this)
            }
            row.addView(art, LinearLayout.LayoutParams(dp(50), dp(50)))
            val info = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, dp(8), 0)
            }
            info.addView(TextView(this).apply {
                text = track.title.orEmpty().ifBlank { "Untitled" }
                setTextColor(Color.WHITE)
                typeface = Typeface.DEFAULT_BOLD
            })
            // The subtitle joins artists and album with " • ", dropping blank parts, so "A, B" and
            // "Album" give "A, B • Album" and two blanks give empty text.
            val artists = track.artist.orEmpty().joinToString(", ") { it.name.orEmpty() }
            info.addView(TextView(this).apply {
                text = listOf(artists, track.albumName.orEmpty())
                    .filter { it.isNotBlank() }
                    .joinToString(" • ")
                setTextColor(Color.GRAY)
                textSize = 12f
            })
            row.addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(
                Button(this).apply {
                    text = "ADD"
                    setTextColor(Color.WHITE)
                    background = redBg()
                    // The dialog is passed so a successful add can close it.
                    setOnClickListener { addCatalogTrack(track, dialog) }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44))
            )
            resultsList.addView(row)
        }
    }

    /**
     * Gathers tracks from section tracks, videos, album tracks, playlist tracks, then artist
     * tracks and artist album tracks; the same track can appear more than once, and since the
     * caller keeps the first copy per id, this order decides which copy wins.
     */
    private fun collectCatalogTracks(sections: List<MfaDashboardData>): List<MfaTrack> =
        sections.flatMap { section ->
            val sectionTracks = section.tracks.orEmpty()
            val videoTracks = section.videos.orEmpty()
            val albumTracks = section.albums.orEmpty().flatMap { it.tracks.orEmpty() }
            val discoveryTracks = section.playlists.orEmpty().flatMap { it.tracks.orEmpty() }
            val artistTracks = section.artists.orEmpty().flatMap { artist ->
                artist.tracks.orEmpty() + artist.albums.orEmpty().flatMap { it.tracks.orEmpty() }
            }
            sectionTracks + videoTracks + albumTracks + discoveryTracks + artistTracks
        }

    /**
     * The query must already be lowercased; it matches as a substring of title, album, artist
     * names joined by spaces, type or postType, so "jazz" matches a type of "Jazz".
     */
    private fun MfaTrack.matches(query: String): Boolean =
        listOf(title, albumName, artist.orEmpty().joinToString(" ") { it.name.orEmpty() }, type, postType)
            .any { it.orEmpty().lowercase().contains(query) }

    /**
     * Null fields become the word "null" in the joined text, which matches no keyword; a postType
     * of "music_video" makes the track a video.
     */
    private fun MfaTrack.isVideo(): Boolean {
        val combined = listOf(type, postType, streamType).joinToString(" ").lowercase()
        return combined.contains("video") ||
            combined.contains("movie") ||
            combined.contains("film") ||
            combined.contains("episode") ||
            combined.contains("reel")
    }

    /**
     * Picks a non-blank albumImage first, then the track's own media, then the first artist that
     * has any media image; null when none has one.
     */
    private fun bestTrackArtwork(track: MfaTrack): String? =
        track.albumImage
            ?.takeIf { it.isNotBlank() }
            ?: bestMediaImage(track.media)
            ?: track.artist.orEmpty().firstNotNullOfOrNull { bestMediaImage(it.media) }

    /**
     * Tries large, medium, thumbnail, then cover, skipping blank values.
     */
    private fun bestMediaImage(media: MfaMedia?): String? =
        media?.large?.takeIf { it.isNotBlank() }
            ?: media?.medium?.takeIf { it.isNotBlank() }
            ?: media?.thumbnail?.takeIf { it.isNotBlank() }
            ?: media?.cover?.takeIf { it.isNotBlank() }

    /**
     * Requires a signed-in user. The random UUID becomes both itemId and the document id, matching
     * how loadItems sets itemId.
     */
    private fun addCatalogTrack(track: MfaTrack, dialog: AlertDialog) {
        val uid = auth.currentUser?.uid.orEmpty()
        if (uid.isBlank()) {
            Toast.makeText(this, "Sign in to add songs to a playlist.", Toast.LENGTH_LONG).show()
            return
        }
        val id = UUID.randomUUID().toString()
        // sortOrder is not passed here, so the new item takes the PlaylistItem default until a
        // move renumbers the playlist.
        val item = PlaylistItem(
            itemId = id,
            playlistId = playlistId,
            contentId = track.id.toString(),
            contentType = if (track.isVideo()) "video" else "track",
            albumId = track.albumId,
            title = track.title.orEmpty().ifBlank { "Untitled" },
            subtitle = track.artist.orEmpty().joinToString(", ") { it.name.orEmpty() },
            imageUrl = bestTrackArtwork(track),
            mediaUrl = track.url.orEmpty(),
            addedByUid = uid,
            addedAt = System.currentTimeMillis()
        )
        // set() writes the whole item; on success the picker closes and the list reloads.
        db.collection("playlist_items").document(id).set(item)
            .addOnSuccessListener {
                Toast.makeText(this, "Added to playlist", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                loadItems()
            }
            .addOnFailureListener {
                Toast.makeText(
                    this,
                    "Unable to add song: ${it.localizedMessage ?: "Unknown error"}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    /**
     * Choice 0 removes after a confirmation, 1 moves up (-1) and 2 moves down (+1).
     */
    private fun showItemActions(item: PlaylistItem) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(item.title.ifBlank { "PLAYLIST ITEM" })
            .setItems(arrayOf("REMOVE FROM PLAYLIST", "MOVE UP", "MOVE DOWN")) { _, which ->
                when (which) {
                    0 -> confirmRemoveItem(item)
                    1 -> moveItem(item, -1)
                    2 -> moveItem(item, 1)
                }
            }
            .setNegativeButton("CANCEL", null)
            .show()
    }

    /**
     * Refetches the items instead of trusting loadedPlaylistItems, sorts them as loadItems does,
     * and swaps the item with its neighbour.
     */
    private fun moveItem(item: PlaylistItem, direction: Int) {
        db.collection("playlist_items")
            .whereEqualTo("playlistId", playlistId)
            .get()
            .addOnSuccessListener { snapshot ->
                val ordered = snapshot.documents
                    .sortedBy { it.getLong("sortOrder") ?: Long.MAX_VALUE }
                val index = ordered.indexOfFirst { it.id == item.itemId }
                // An item that is no longer in the query result is left alone.
                if (index == -1) return@addOnSuccessListener
                val targetIndex = index + direction
                // Moving the top item up (target -1) or the bottom item down (target equal to
                // size) does nothing.
                if (targetIndex !in ordered.indices) return@addOnSuccessListener
                val reordered = ordered.toMutableList()
                Collections.swap(reordered, index, targetIndex)
                // Every item gets sortOrder equal to its new index, so gaps, duplicates and
                // missing orders are all renumbered; with orders 0, 1, 2, moving the last item up
                // swaps indexes 1 and 2 and writes 0, 1, 2 in the new order.
                val batch = db.batch()
                reordered.forEachIndexed { itemIndex, document ->
                    batch.update(document.reference, "sortOrder", itemIndex.toLong())
                }
                // A Firestore batch commits all updates together or none.
                batch.commit()
                    .addOnSuccessListener { loadItems() }
                    .addOnFailureListener {
                        Toast.makeText(this, "Reorder failed: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .addOnFailureListener {
                Toast.makeText(this, "Playlist query failed: ${it.message}", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Removing needs a second tap; CANCEL has no listener and just closes the dialog.
     */
    private fun confirmRemoveItem(item: PlaylistItem) {
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("REMOVE FROM PLAYLIST")
            .setMessage("Remove \"${item.title}\" from this playlist? The MFAH catalogue item will not be deleted.")
            .setPositiveButton("REMOVE") { _, _ -> removePlaylistItem(item) }
            .setNegativeButton("CANCEL", null)
            .show()
    }

    private fun removePlaylistItem(item: PlaylistItem) {
        // The trimmed id must be non-empty; otherwise nothing is deleted and a toast explains why.
        val itemId = item.itemId.trim()
        if (itemId.isEmpty()) {
            Toast.makeText(
                this,
                "Unable to remove item: playlist item ID is missing.",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Deletes only the playlist_items document; the catalog item stays.
        db.collection("playlist_items")
            .document(itemId)
            .delete()
            .addOnSuccessListener {
                Toast.makeText(this, "Removed from playlist", Toast.LENGTH_SHORT).show()
                loadItems()
            }
            .addOnFailureListener { error ->
                Toast.makeText(
                    this,
                    "Unable to remove item: ${error.localizedMessage ?: "Unknown error"}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    override fun onDestroy() {
        // The pending resolve is cancelled before the bridge is released, so it stops before its
        // bridge is torn down.
        resolveJob?.cancel()
        resolveJob = null
        playbackBridge?.release()
        playbackBridge = null
        resolvingItemId = null
        super.onDestroy()
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(20) is 55 and dp(8) is 22.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * Each call builds a new GradientDrawable with 8dp corners, so every button gets its own
     * background instance.
     */
    private fun redBg() = GradientDrawable().apply { setColor(Color.RED); cornerRadius = dp(8).toFloat() }
    /**
     * The card background is white with alpha 0x33, a faint overlay on the dark page.
     */
    private fun cardBg() = GradientDrawable().apply { setColor(Color.parseColor("#33FFFFFF")); cornerRadius = dp(8).toFloat() }
}
