/*
 * Builds a catalog browsing screen entirely in code. It has a header, a search field with a
 * remote-search button, filter tabs, a scrolling content column, and a RELOAD/ERRORS/HOME bar.
 * Catalog sections come from CatalogStore's state flow, which is collected once and copied into
 * local fields. Every emission updates the status line and redraws, unless an album, artist or
 * playlist detail is occupying the same content column. Album details fetched here are cached
 * locally, pushed back to the store with mergeAlbum, and preferred over preview objects when rows
 * are drawn. The intent extras FILTER, SEARCH_QUERY, ALBUM_ID, ARTIST_ID and ARTIST_NAME choose
 * the initial tab, search text and any detail view opened at start.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CatalogActivity : AppCompatActivity() {

    /**
     * Used directly for remote search and single-album requests, alongside the shared
     * CatalogStore.
     */
    internal val repository = CatalogRepository()

    /**
     * Replaced wholesale by each store emission (LoadStateCollector). A search result prepended by
     * searchRemote therefore lasts only until the next emission.
     */
    internal var sections: List<MfaDashboardData> = emptyList()
    /**
     * Album id to full album detail. This map is never replaced by store emissions, so fetched
     * details persist for the life of the activity and override previews in album() and tracks().
     */
    internal val details = mutableMapOf<Int, MfaAlbum>()
    /**
     * Album id to failure message. hydrate clears an entry when a retry succeeds. An entry
     * switches albumRow's subtitle to the retry text and is listed in the ERRORS dialog.
     */
    internal val failures = mutableMapOf<Int, String>()
    /**
     * Read only by the ERRORS dialog, after catalogError and before the per-album failures.
     */
    internal val categoryFailures = mutableListOf<String>()
    /**
     * Holds one of the tab names. Any other value, such as an unexpected FILTER extra, falls into
     * render's else branch, which is the same view as ALL.
     */
    private var filter = "ALL"
    /**
     * Caps the rows drawn by the ARTISTS, ALBUMS, SONGS and VIDEOS tabs, and the albums drawn per
     * section in ALL. A new search or tab resets it to 60, and SHOW MORE raises it by 60.
     */
    internal var visibleLimit = 60
    private var catalogNext: Int? = null
    private var catalogTotal: Int? = null
    /**
     * Set only by a failed remote search and never cleared in this code. It appears first in the
     * ERRORS dialog.
     */
    internal var catalogError: String? = null
    /**
     * Mirrors the store's running flag, but is also set during section hydration and remote
     * search. It blocks overlapping section loads and picks the text of the empty-list label.
     */
    internal var loading = false
    /**
     * Ensures the state collector is launched only once, so later load() calls refresh the store
     * instead.
     */
    private var observing = false
    /**
     * True while a detail view fills the content column. applyState skips render while it is set,
     * and the back button returns to the list instead of leaving the screen.
     */
    internal var detailOpen = false

    private lateinit var catalogScroll: ScrollView
    private lateinit var content: LinearLayout
    internal lateinit var status: TextView
    internal lateinit var loadingIndicator: ProgressBar
    private lateinit var search: EditText
    /**
     * Builds the whole view tree and sets it as the content view before reading intent extras.
     * Filter and search text are assigned before load() because the collector it launches may
     * apply the current store state and render at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val root = column().apply {
            setPadding(dp(16), dp(30), dp(16), dp(16))
            setBackgroundColor(Color.rgb(7, 7, 10))
        }

        root.addView(label("MFAH MEDIA", 28f))
        root.addView(label("Music • Videos • Artists • Albums • Playlists", 12f))
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        root.addView(label("Build $versionName", 11f))

        search = EditText(this).apply {
            hint = "Search loaded catalog; SEARCH API for more"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.LTGRAY)
            isSingleLine = true
            // Any editor action, such as the keyboard's done key, re-filters only the already
            // loaded catalog. Returning true consumes the event.
            setOnEditorActionListener { _, _, _ ->
                visibleLimit = 60
                render()
                true
            }
        }
        val searchRow = LinearLayout(this).apply {
            addView(search, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(this@CatalogActivity).apply {
                text = "SEARCH API"
                setOnClickListener {
                    // Blank or whitespace-only queries send no request.
                    val query = search.text.toString().trim()
                    if (query.isNotBlank()) {
                        lifecycleScope.launch {
                            searchRemote(query)
                        }
                    }
                }
            })
        }
        root.addView(searchRow)

        val tabs = LinearLayout(this)
        listOf(
            "ALL", "SONGS", "VIDEOS", "ARTISTS", "ALBUMS", "PLAYLISTS",
            "PODCASTS", "MOVIES", "SITCOMS", "MICRODRAMAS", "REELS"
        ).forEach { tab ->
            tabs.addView(Button(this).apply {
                text = tab
                setOnClickListener {
                    filter = tab
                    visibleLimit = 60
                    render()
                }
            })
        }
        // The eleven tab buttons sit in a horizontal scroll view so they stay reachable on narrow
        // screens.
        root.addView(HorizontalScrollView(this).apply { addView(tabs) })

        status = label("Loading MFAH catalog…", 13f)
        root.addView(status)
        loadingIndicator = ProgressBar(this, null, android.R.attr.progressBarStyleLarge).apply {
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
                topMargin = dp(20)
            }
        }
        content = column()
        catalogScroll = ScrollView(this).apply { addView(content) }
        root.addView(loadingIndicator)
        // Height 0 with weight 1 makes the scroll view take the leftover height, keeping the
        // button bar pinned below it.
        root.addView(catalogScroll, LinearLayout.LayoutParams(-1, 0, 1f))

        root.addView(LinearLayout(this).apply {
            addView(Button(this@CatalogActivity).apply {
                text = "RELOAD"
                setOnClickListener { load() }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(Button(this@CatalogActivity).apply {
                text = "ERRORS"
                setOnClickListener {
                    // Joins the remote search error, the category failures and per-album failures
                    // into one message, with a placeholder when all of them are empty.
                    val requestErrors = listOfNotNull(catalogError) +
                        categoryFailures +
                        failures.map { (albumId, message) -> "Album $albumId: $message" }
                    AlertDialog.Builder(this@CatalogActivity)
                        .setTitle("Catalog request results")
                        .setMessage(requestErrors.joinToString("\n\n").ifEmpty { "No request errors recorded." })
                        .setPositiveButton("CLOSE", null)
                        .show()
                }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(Button(this@CatalogActivity).apply {
                text = "HOME"
                setOnClickListener { finish() }
            }, LinearLayout.LayoutParams(0, -2, 1f))
        })

        // Replaces the initial padding with 16/12 dp plus the system bar insets, so content clears
        // the status and navigation bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                dp(16) + systemBars.left,
                dp(12) + systemBars.top,
                dp(16) + systemBars.right,
                dp(12) + systemBars.bottom
            )
            insets
        }

        setContentView(root)
        filter = intent.getStringExtra("FILTER") ?: "ALL"
        search.setText(intent.getStringExtra("SEARCH_QUERY").orEmpty())
        load()
        // A positive ALBUM_ID opens its detail view using a preview that carries only the id.
        // showAlbum then fetches everything else.
        val openAlbumId = intent.getIntExtra("ALBUM_ID", -1)
        if (openAlbumId > 0) {
            showAlbum(MfaAlbum(id = openAlbumId))
        }
        val artistId = intent.getIntExtra("ARTIST_ID", -1)
        val artistName = intent.getStringExtra("ARTIST_NAME").orEmpty().trim()
        // Either a positive id or a non-blank name is enough to attempt the artist lookup.
        if (artistId > 0 || artistName.isNotEmpty()) {
            lifecycleScope.launch {
                loadArtistRequest(artistName, artistId)
            }
        }
    }

    /**
     * Shows the indicator, prepends the search result as a new first section, and redraws the
     * list. A failure is kept in catalogError, which is visible only through ERRORS.
     */
    private suspend fun searchRemote(query: String) {
        loading = true
        loadingIndicator.visibility = View.VISIBLE
        try {
            sections = repository.search(query) + sections
            visibleLimit = 60
            render()
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            catalogError = exception.message
        } finally {
            loading = false
            // The indicator stays visible if the store is still loading, so finishing a search
            // does not hide the store's progress.
            loadingIndicator.visibility = if (CatalogStore.state.value.running) View.VISIBLE else View.GONE
        }
    }

    private suspend fun loadArtistRequest(artistName: String, artistId: Int) {
        // Suspends until the store reports it is not running, using the current value if it is
        // already idle. This ensures the lookup sees the finished catalog.
        val state = CatalogStore.state.first { !it.running }
        // Searches section artists first, then artists credited on tracks, and takes the first
        // match. Matching is by positive id, or by a trimmed, case-insensitive name; because &&
        // binds tighter than ||, either one is enough. For example, ARTIST_NAME "Foo" with no id
        // matches an artist named " foo ". With no match the method returns without showing
        // anything.
        val artist = (state.sections.flatMap { it.artists.orEmpty() } +
            CatalogProjection.tracks(state.sections, details).flatMap { it.artist.orEmpty() })
            .firstOrNull { artist ->
                artistId > 0 && artist.id == artistId ||
                    artistName.isNotEmpty() && artist.name.orEmpty().trim().equals(artistName, true)
            } ?: return
        showArtist(artist)
    }

    /**
     * The first call starts collecting store state and starting the store; every later call, from
     * RELOAD, asks the store to refresh.
     */
    private fun load() {
        if (!observing) {
            observing = true
            lifecycleScope.launch {
                CatalogStore.state.collect(LoadStateCollector(this@CatalogActivity))
            }
            CatalogStore.ensureStarted()
        } else {
            CatalogStore.refresh()
        }
    }

    /**
     * Copies store state into local fields and refreshes the status and indicator. It does not
     * redraw while a detail view is open, so a background refresh cannot replace the detail; the
     * new data shows on the next render.
     */
    private fun applyState(state: CatalogStore.State) {
        sections = state.sections
        loading = state.running
        status.text = summary()
        loadingIndicator.visibility = if (state.running) View.VISIBLE else View.GONE
        if (!detailOpen) render()
    }

    // Fetches album details in parallel; failed albums are recorded in [failures].
    private suspend fun hydrate(albums: List<MfaAlbum>): List<Unit> = coroutineScope {
        // Null ids are dropped and duplicates merged, so each album is requested once. Each async
        // block catches its own non-cancellation errors, so one failed album does not cancel the
        // others, and awaitAll returns only when every request has finished.
        albums.mapNotNull { it.id }.distinct().map { albumId ->
            async<Unit> {
                try {
                    val detail = repository.getAlbum(albumId)
                    details[albumId] = detail
                    failures.remove(albumId)
                    // Pushing the detail into the store can cause a new state emission, which
                    // reaches applyState.
                    CatalogStore.mergeAlbum(detail)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    failures[albumId] = exception.message.orEmpty()
                }
            }
        }.awaitAll()
    }

    /**
     * Prefers the cached full detail over the preview object with the same id.
     */
    private fun album(a: MfaAlbum) = details[a.id] ?: a
    /**
     * Flattens albums from every section, swaps in cached details and keeps the first album per
     * id. All albums with a null id count as one.
     */
    internal fun albums() = sections.flatMap { it.albums.orEmpty() }.map(::album).distinctBy { it.id }

    internal fun tracks() = CatalogProjection.tracks(sections, details)
    internal fun summary(): String {
        val state = CatalogStore.state.value
        return state.inventorySummary() +
            if (state.errors.isEmpty()) "" else "\nTap ERRORS for request failures; RELOAD to retry."
    }

    /**
     * Case-insensitive substring test of the trimmed search text against any of the given fields,
     * with null fields treated as empty. An empty query matches everything.
     */
    private fun matches(vararg text: String?): Boolean {
        val q = search.text.toString().trim()
        return q.isEmpty() || text.any { it.orEmpty().contains(q, true) }
    }

    /**
     * Rebuilds the content column for the current filter from sections, cached details, search
     * text and visibleLimit.
     */
    internal fun render() {
        val previousScroll = if (::catalogScroll.isInitialized) catalogScroll.scrollY else 0
        detailOpen = false
        content.removeAllViews()
        if (::catalogScroll.isInitialized && previousScroll > 0) {
            // Posting the scrollTo defers it until after the new children are laid out, so the
            // list returns to its previous offset instead of the top.
            catalogScroll.post { catalogScroll.scrollTo(0, previousScroll) }
        }
        val libraryTracks = tracks()

        when (filter) {
            "ARTISTS" -> {
                // Combines section artists with artists credited on tracks. Deduplicating by the
                // id and name pair keeps entries that share an id but differ in name.
                val artistRows = (sections.flatMap { it.artists.orEmpty() } +
                    libraryTracks.flatMap { it.artist.orEmpty() })
                    .distinctBy { it.id to it.name }
                    .filter { matches(it.name, it.designation) }
                artistRows.take(visibleLimit).forEach { artist ->
                    row(
                        artist.name.orEmpty(),
                        artist.designation.orEmpty(),
                        MFAHArtwork.artist(artist),
                        MFAHArtwork.artistCandidates(artist)
                    ) { showArtist(artist) }
                }
                moreRows(artistRows.size)
            }

            "PLAYLISTS" -> {
                // Playlists are not capped by visibleLimit. Tapping one draws its detail inline in
                // the same column and sets detailOpen.
                sections.flatMap { it.playlists.orEmpty() }.filter { matches(it.title) }.forEach { list ->
                    row(
                        list.title.orEmpty(),
                        "${list.tracks.orEmpty().size} tracks",
                        image(list.media)
                    ) {
                        detailOpen = true
                        content.removeAllViews()
                        backToCatalog()
                        content.addView(label(list.title.orEmpty(), 24f))
                        prose(list.content)
                        list.tracks.orEmpty().forEach { t -> trackRow(t, list.tracks.orEmpty()) }
                    }
                }
                // Sections whose title contains "playlist", ignoring case, also list their albums
                // and the section load button here.
                sections.filter { it.title.orEmpty().contains("playlist", true) }.forEach { section ->
                    content.addView(label(section.title.orEmpty(), 22f))
                    section.albums.orEmpty().map(::album).filter { matches(it.title) }.forEach(::albumRow)
                    more(section)
                }
                content.addView(Button(this).apply {
                    text = "MY SAVED PLAYLISTS"
                    setOnClickListener {
                        startActivity(Intent(this@CatalogActivity, PlaylistActivity::class.java))
                    }
                })
            }

            "ALBUMS" -> {
                // Albums match on title or biography text.
                val albumRows = albums().filter { matches(it.title, it.bio) }
                albumRows.take(visibleLimit).forEach(::albumRow)
                moreRows(albumRows.size)
            }

            "VIDEOS", "SONGS" -> {
                // One branch serves both tabs, and the flag picks which side of isVideo is kept.
                val video = filter == "VIDEOS"
                val rows = libraryTracks
                    .filter { CatalogProjection.isVideo(it) == video }
                    .filter { matches(it.title, it.albumName, it.artist?.joinToString { artist -> artist.name.orEmpty() }) }
                // Each row's play queue is the whole filtered list, not just the visible slice.
                rows.take(visibleLimit).forEach { track -> trackRow(track, rows) }
                moreRows(rows.size)
            }

            "MOVIES", "SITCOMS", "REELS", "PODCASTS", "MICRODRAMAS" -> {
                // These tabs only offer a button to another activity. REELS and PODCASTS have
                // their own screens and the rest go to CinemaActivity, each receiving the filter
                // and current search text.
                val activity = when (filter) {
                    "REELS" -> ReelsActivity::class.java
                    "PODCASTS" -> PodcastActivity::class.java
                    else -> CinemaActivity::class.java
                }
                content.addView(Button(this).apply {
                    text = "OPEN $filter"
                    setOnClickListener {
                        startActivity(
                            Intent(this@CatalogActivity, activity)
                                .putExtra("FILTER", filter)
                                .putExtra("SEARCH_QUERY", search.text.toString())
                        )
                    }
                })
            }

            else -> {
                // Lists every section in order. Untitled tracks and videos are skipped, and only
                // albums are capped by visibleLimit; this branch adds no SHOW MORE button.
                sections.forEach { section ->
                    content.addView(label(section.title.orEmpty(), 22f))
                    // The queue for a section includes its untitled items even though they are not
                    // drawn.
                    val sectionTracks = (section.tracks.orEmpty() + section.videos.orEmpty())
                    sectionTracks.filter { !it.title.isNullOrBlank() && matches(it.title) }
                        .forEach { track -> trackRow(track, sectionTracks) }
                    section.albums.orEmpty().map(::album).filter { matches(it.title, it.bio) }
                        .take(visibleLimit)
                        .forEach(::albumRow)
                    section.artists.orEmpty().forEach { artist ->
                        row(
                            artist.name.orEmpty(),
                            "Artist",
                            MFAHArtwork.artist(artist),
                            MFAHArtwork.artistCandidates(artist)
                        ) { showArtist(artist) }
                    }
                    section.playlists.orEmpty().forEach { list ->
                        content.addView(label(list.title.orEmpty(), 18f))
                        list.tracks.orEmpty().forEach { t -> trackRow(t, list.tracks.orEmpty()) }
                    }
                    more(section)
                }
            }
        }

        // Runs after every branch. The message depends on whether a load is in progress.
        if (content.childCount == 0) {
            content.addView(
                label(
                    if (loading) "Loading MFAH albums and media…" else "No matching items returned by MFAH.",
                    16f
                )
            )
        }
    }

    /**
     * Adds a button only for sections that have a title and at least one album. The button fetches
     * full details for that section's albums; it does not request further items.
     */
    private fun more(section: MfaDashboardData) {
        if (!section.albums.isNullOrEmpty() && !section.title.isNullOrBlank()) {
            content.addView(Button(this).apply {
                text = "ALL ${section.title}"
                setOnClickListener {
                    // loading is set before launching, so a second tap during a load is ignored.
                    if (loading) return@setOnClickListener
                    loading = true
                    lifecycleScope.launch {
                        loadMoreSection(section)
                    }
                }
            })
        }
    }

    /**
     * The finally block clears loading even if hydrate is cancelled. render runs only on normal
     * completion, and per-album failures then show as retry rows.
     */
    private suspend fun loadMoreSection(section: MfaDashboardData) {
        try {
            loadingIndicator.visibility = View.VISIBLE
            hydrate(section.albums.orEmpty())
        } finally {
            loading = false
            loadingIndicator.visibility = if (CatalogStore.state.value.running) View.VISIBLE else View.GONE
            status.text = summary()
        }
        if (!detailOpen) render()
    }

    /**
     * For example, with 150 matching rows and a limit of 60 the button reads "SHOW MORE (60 /
     * 150)". Taps raise the limit to 120, then to 180, at which point the button no longer
     * appears.
     */
    private fun moreRows(total: Int) {
        if (total > visibleLimit) {
            content.addView(Button(this).apply {
                text = "SHOW MORE ($visibleLimit / $total)"
                setOnClickListener {
                    visibleLimit += 60
                    render()
                }
            })
        }
    }

    private fun albumRow(a: MfaAlbum) =
        row(
            a.title.orEmpty(),
            if (failures.containsKey(a.id)) "Detail request failed — tap to retry"
            else "${a.tracks.orEmpty().size} tracks • Open album & biography",
            MFAHArtwork.album(a),
            MFAHArtwork.albumCandidates(a)
        ) { showAlbum(a) }

    /**
     * Sets detailOpen before the fetch, so store emissions do not redraw the list while the
     * request runs, although the current content stays on screen until it finishes.
     */
    private fun showAlbum(preview: MfaAlbum) {
        val albumId = preview.id ?: return
        val wasDetailOpen = detailOpen
        detailOpen = true
        lifecycleScope.launch {
            try {
                status.text = "Loading album…"
                loadingIndicator.visibility = View.VISIBLE
                val a = try {
                    repository.getAlbum(albumId).also { fetched ->
                        details[albumId] = fetched
                        CatalogStore.mergeAlbum(fetched)
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // When the fetch fails, a previously cached detail is shown instead. Only an
                    // album with no cache reaches the outer catch, which leaves the content as it
                    // was and reports the failure in status.
                    details[albumId] ?: throw exception
                }

                content.removeAllViews()
                backToCatalog()
                content.addView(label(a.title.orEmpty(), 24f))

                val primaryCover = MFAHArtwork.album(a)
                cover(primaryCover, MFAHArtwork.albumCandidates(a))
                // The biography image is drawn only when its URL differs from the primary cover.
                MFAHArtwork.url(a.bioImage)?.takeIf { bioArtwork -> bioArtwork != primaryCover }?.let { bioArtwork ->
                    cover(bioArtwork)
                }
                if (!a.bio.isNullOrBlank()) {
                    content.addView(label("Biography", 20f))
                    prose(a.bio)
                }
                prose(a.content)

                if (!a.albumVideoUrl.isNullOrBlank()) {
                    content.addView(Button(this@CatalogActivity).apply {
                        text = "PLAY ALBUM VIDEO"
                        setOnClickListener {
                            lifecycleScope.launch {
                                // Passes the preview; playAlbumVideo looks up the cached detail by
                                // id.
                                playAlbumVideo(preview)
                            }
                        }
                    })
                }

                val albumTracks = CatalogProjection.albumTracks(a)
                albumTracks.forEach { track -> trackRow(track, albumTracks) }
                if (albumTracks.isEmpty()) {
                    content.addView(label("No tracks returned for this album.", 16f))
                }
                status.text = summary()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                detailOpen = wasDetailOpen
                status.text = "Album request failed: ${exception.message}. Tap the album to retry."
            } finally {
                loadingIndicator.visibility = if (CatalogStore.state.value.running) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Draws at once from cached data. Albums still lacking details are fetched in the background,
     * and the artist is redrawn when they arrive.
     */
    internal fun showArtist(a: MfaArtist) {
        detailOpen = true
        content.removeAllViews()
        backToCatalog()
        content.addView(label(a.name.orEmpty(), 26f))
        cover(MFAHArtwork.artist(a), MFAHArtwork.artistCandidates(a))
        prose(a.designation)
        if (!a.bio.isNullOrBlank()) {
            content.addView(label("Artist biography", 20f))
            prose(a.bio)
        }
        if (!a.content.isNullOrBlank() && a.content != a.bio) {
            prose(a.content)
        }

        // A track is related when any credited artist matches this artist's id or, when the name
        // is not blank, its trimmed name ignoring case.
        val related = tracks().filter { track ->
            track.artist.orEmpty().any { artist ->
                a.id != null && artist.id == a.id ||
                    a.name.orEmpty().isNotBlank() &&
                    artist.name.orEmpty().trim().equals(a.name.orEmpty().trim(), true)
            }
        }
        // Joins the artist's own albums with catalog albums containing a related track id. It
        // swaps in cached details and keeps one album per id.
        val relatedAlbums = (a.albums.orEmpty() + albums().filter { album ->
            album.tracks.orEmpty().any { track -> related.any { relatedTrack -> relatedTrack.id == track.id } }
        }).map { album -> details[album.id] ?: album }.distinctBy { album -> album.id }

        // This list includes albums whose earlier requests failed, so each call to showArtist
        // retries them.
        val albumsNeedingBios = relatedAlbums.filter { album -> album.id != null && album.id !in details }
        if (albumsNeedingBios.isNotEmpty()) {
            status.text = "Loading artist biography…"
            lifecycleScope.launch {
                loadMissingAlbums(albumsNeedingBios, a)
            }
        }

        (relatedAlbums.filter { !it.bio.isNullOrBlank() }).forEach { album ->
            content.addView(label("Album background — ${album.title}", 18f))
            prose(album.bio)
        }
        // The placeholder appears only when neither the artist nor any related album supplies
        // text.
        if (a.bio.isNullOrBlank() && a.content.isNullOrBlank() && relatedAlbums.all { it.bio.isNullOrBlank() }) {
            content.addView(label("No artist biography supplied by the catalog.", 14f))
        }

        (a.albums.orEmpty() + relatedAlbums).distinctBy { it.id }.forEach(::albumRow)
        (a.tracks.orEmpty() + related)
            .distinctBy { it.id to it.url }
            .forEach { track -> trackRow(track, related) }
    }

    /**
     * Fetches the given albums, then refreshes the status line.
     */
    private suspend fun loadMissingAlbums(albums: List<MfaAlbum>, artist: MfaArtist) {
        val shownHeader = content.getChildAt(0)
        hydrate(albums)
        status.text = summary()
        // Redraw only when something new arrived, so failed albums don't trigger endless reloads,
        // and only while this artist's view is still the one shown.
        if (detailOpen && content.getChildAt(0) === shownHeader && albums.any { it.id in details }) showArtist(artist)
    }

    /**
     * The artwork fallbacks are the track's own candidates, followed by the candidates of its
     * album when that album's detail is cached. Untitled tracks show their id instead of a title.
     */
    private fun trackRow(t: MfaTrack, q: List<MfaTrack>) {
        val kind = if (CatalogProjection.isVideo(t)) "VIDEO • " else "SONG • "
        val title = t.title?.takeIf { it.isNotBlank() } ?: "Untitled catalog item #${t.id}"
        val artworkAlternates = MFAHArtwork.trackCandidates(t) +
            t.albumId?.let { details[it] }?.let(MFAHArtwork::albumCandidates).orEmpty()
        row(
            title,
            kind +
                t.artist.orEmpty().joinToString { it.name.orEmpty() },
            MFAHArtwork.track(t),
            artworkAlternates
        ) {
            lifecycleScope.launch {
                playTrack(t, q)
            }
        }
    }

    /**
     * A blank URL does nothing; any other track opens in the in-app player, which checks its entitlement and source.
     */
    private suspend fun playTrack(track: MfaTrack, queue: List<MfaTrack>) {
        val trackUrl = track.url
        if (trackUrl.isNullOrBlank()) return
        openTrackPlayback(track, queue)
    }

    /**
     * The button simply re-renders the list, which also clears detailOpen.
     */
    private fun backToCatalog() {
        content.addView(Button(this).apply {
            text = "BACK TO CATALOG"
            setOnClickListener { render() }
        })
    }

    @Deprecated("Compatibility back handler")
    override fun onBackPressed() {
        // While a detail view is open, back returns to the list instead of closing the activity.
        if (detailOpen) render() else super.onBackPressed()
    }

    private fun image(m: MfaMedia?): String? = MFAHArtwork.media(m)

    /**
     * Converts HTML to plain text with the legacy mode, so tags and styling are dropped. Blank
     * values add nothing.
     */
    private fun prose(value: String?) {
        if (!value.isNullOrBlank()) {
            content.addView(label(HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY).toString(), 16f))
        }
    }

    /**
     * By default the only candidate is the given URL. When that URL is null the list is empty and
     * no image view is added.
     */
    private fun cover(url: String?, artworkAlternates: List<String> = listOfNotNull(url)) {
        if (artworkAlternates.isEmpty()) return
        content.addView(ImageView(this).apply {
            adjustViewBounds = true
            maxHeight = dp(280)
            scaleType = ImageView.ScaleType.FIT_CENTER
            MFAHArtwork.loadInto(this, artworkAlternates)
        }, LinearLayout.LayoutParams(-1, dp(240)))
    }

    /**
     * Adds a tappable row with a 64 dp thumbnail loaded from the candidate list, plus a title and
     * subtitle. The row goes to the current content column.
     */
    private fun row(
        title: String,
        subtitle: String,
        url: String?,
        artworkAlternates: List<String> = listOfNotNull(url),
        action: () -> Unit
    ) {
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(8), dp(10), dp(8), dp(10))
            setBackgroundColor(Color.rgb(24, 24, 30))
            addView(ImageView(this@CatalogActivity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                MFAHArtwork.loadInto(this, artworkAlternates)
            }, LinearLayout.LayoutParams(dp(64), dp(64)))
            addView(column().apply {
                setPadding(dp(12), 0, 0, 0)
                addView(label(title, 17f))
                addView(label(subtitle, 12f))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            setOnClickListener { action() }
        }
        content.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun label(value: String, size: Float) =
        TextView(this).apply {
            text = value
            textSize = size
            setTextColor(Color.WHITE)
            setPadding(0, dp(5), 0, dp(5))
        }

    /**
     * Converts dp to pixels and truncates toward zero. For example, at a density of 2.75, dp(16)
     * is 44.
     */
    private fun dp(n: Int) = (n * resources.displayMetrics.density).toInt()
}
