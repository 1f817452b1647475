/*
 * Holds the catalog state the app shows, fills it from the backend through one MutableStateFlow,
 * and keeps a debounced JSON copy on disk. initialize must run first to set up the cache file and
 * the per-album refresh timestamps; until then persistence and restore do nothing. refresh and
 * refreshDashboard append loader results to State.sections. Each list of album ids they find goes
 * to hydrate, which fetches album details in batches of four and records failures in State.errors,
 * keyed by request. Mutations go through mutable.update and are usually followed by persistCache,
 * which merges a burst of calls into one write under cacheLock.
 */
package com.raltefen

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.AtomicFile
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import com.google.gson.Gson
import kotlinx.serialization.json.Json

object CatalogStore {
    /**
     * Immutable snapshot published through state. sections hold what the loaders returned, details
     * hold fully loaded albums keyed by id, and errors map a request key to its message, which is
     * empty when the exception had none. attempted and total give progress for the current phase.
     */
    data class State(
        val sections: List<MfaDashboardData> = emptyList(),
        val details: Map<Int, MfaAlbum> = emptyMap(),
        val errors: Map<String, String> = emptyMap(),
        val running: Boolean = false,
        val phase: String = "Not loaded",
        val attempted: Int = 0,
        val total: Int = 0,
    ) {
        /**
         * Replaces each listed album with its loaded detail when one exists for the same id;
         * albums with no id or no detail stay as listed.
         */
        fun resolvedSections(): List<MfaDashboardData> = sections.map { section ->
            section.copy(albums = section.albums.orEmpty().map { album -> album.id?.let(details::get) ?: album })
        }
        /**
         * Duplicates are removed by id, so all albums with a null id collapse into the first one.
         */
        fun albums(): List<MfaAlbum> = resolvedSections().flatMap { it.albums.orEmpty() }.distinctBy(MfaAlbum::id)
        fun tracks(): List<MfaTrack> = CatalogProjection.tracks(sections, details)
        /**
         * albums() and tracks() are each recomputed on every call.
         */
        fun inventorySummary(): String = "Albums discovered: ${albums().size} • Album details loaded: ${details.size}\n" +
            "Media loaded: ${tracks().size} • Failed requests: ${errors.size}\n" +
            "Full eligible backend total unverified."
    }

    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms. After this age hydrate refetches an album even
     * when its artwork links are still valid.
     */
    private const val ARTWORK_REFRESH_INTERVAL_MS = 3 * 24 * 60 * 60 * 1000L
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs state
     * updates and the counters in refresh on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    /**
     * ensureStarted only checks this for null, while refresh also allows a restart once the job is
     * no longer active.
     */
    private var job: Job? = null
    internal val repository = CatalogRepository()
    /**
     * Null until initialize runs; restoreCache and persistCache do nothing while it is null.
     */
    internal var cache: AtomicFile? = null
    internal val cacheLock = Mutex()
    private var cacheJob: Job? = null
    /**
     * Maps an album id, as a string, to the millis when its details were last loaded. Before
     * initialize it is null, and every album then reads as never refreshed.
     */
    private var albumFreshness: SharedPreferences? = null

    /**
     * True when any artwork candidate is a signed URL that has expired or is within an hour of
     * expiring. A candidate that lacks the signing-date or lifetime parameter, has an unparseable
     * date or throws does not count as expired. Example: a 3600-second lifetime expires at
     * issuedAt + 3,600,000 ms, so the renew threshold equals issuedAt and the link counts as
     * expired from the moment it is issued.
     */
    internal fun signedArtworkExpired(album: MfaAlbum?, now: Long): Boolean {
        if (album == null) return false
        return MFAHArtwork.albumCandidates(album).any { candidate ->
            try {
                val uri = Uri.parse(candidate)
                val issuedText = uri.getQueryParameter("X-Amz-Date") ?: return@any false
                val lifetimeSeconds = uri.getQueryParameter("X-Amz-Expires")?.toLongOrNull()
                    ?: return@any false
                // Non-lenient parsing in UTC rejects malformed timestamps instead of rolling them
                // over. A new formatter is built for each candidate.
                val issuedAt = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.parse(issuedText)?.time ?: return@any false
                // Renew one hour before the signed URL actually expires.
                val expiresAt = issuedAt + lifetimeSeconds * 1_000L
                val hour = 60 * 60 * 1_000L
                now >= expiresAt - hour
            } catch (_: Exception) {
                false
            }
        }
    }

    /**
     * The part of State written to disk; errors, progress and phase are not saved.
     */
    data class PersistentState(
        val sections: List<MfaDashboardData> = emptyList(),
        val details: Map<Int, MfaAlbum> = emptyMap(),
    )

    /**
     * Calling this again replaces both handles.
     */
    fun initialize(context: Context) {
        cache = AtomicFile(File(context.filesDir, "mfah_catalog_v1.json"))
        albumFreshness = context.getSharedPreferences(
            "mfah_album_image_refresh_v1",
            Context.MODE_PRIVATE,
        )
    }

    /**
     * Reads on the IO dispatcher while holding cacheLock, so a read never overlaps a write. A
     * missing file, a parse error or a cache with no sections leaves the state unchanged.
     * Otherwise only sections and details are replaced.
     */
    internal suspend fun restoreCache() {
        withContext(Dispatchers.IO) {
            cacheLock.withLock {
                val store = cache ?: return@withLock
                if (!store.exists()) return@withLock
                runCatching {
                    val stored = Gson().fromJson(store.readFully().decodeToString(), PersistentState::class.java)
                    if (stored.sections.isEmpty()) return@runCatching
                    mutable.update { current -> current.copy(sections = stored.sections, details = stored.details) }
                }
            }
        }
    }

    /**
     * Adds or overwrites the message for one request key. A later success clears the key only
     * where code removes it explicitly, as hydrate, mergeAlbum and search do.
     */
    internal fun failure(request: String, error: Exception) {
        mutable.update { it.copy(errors = it.errors + (request to (error.message ?: ""))) }
    }

    /**
     * Debounced save: each call cancels the pending save and starts one that waits 500 ms, so five
     * calls 100 ms apart produce one write. The snapshot is taken after the delay and inside the
     * lock, so the file gets the latest state. AtomicFile replaces the file only on finishWrite,
     * and failWrite discards partial output.
     */
    @Synchronized internal fun persistCache() {
        cacheJob?.cancel()
        cacheJob = scope.launch {
            delay(500)
            cacheLock.withLock {
                val store = cache ?: return@launch
                val snapshot = mutable.value
                runCatching {
                    val data = Gson().toJson(PersistentState(snapshot.sections, snapshot.details))
                    val output = store.startWrite()
                    try {
                        output.write(data.encodeToByteArray())
                        store.finishWrite(output)
                    } catch (error: Exception) {
                        store.failWrite(output)
                        throw error
                    }
                }
            }
        }
    }

    /**
     * Starts only the first refresh; once a job exists, even a finished one, this does nothing.
     */
    @Synchronized fun ensureStarted() { if (job == null) refresh() }
    /**
     * Ignored while a refresh is running. It clears sections, details and errors, runs six loaders
     * at once (total = 6), then adds picker rows for stations, genre and mood.
     */
    @Synchronized fun refresh() {
        if (job?.isActive == true) return
        job = scope.launch {
            mutable.update { it.copy(running = true, sections = emptyList(), details = emptyMap(), errors = emptyMap(), phase = "Dashboard", attempted = 0, total = 6) }
            var completed = 0
            // Runs one loader. A single section or a list of sections is appended, and any other
            // result adds nothing. A non-empty named list also hydrates its album ids, which holds
            // this loader until those details finish. Success and failure both advance attempted.
            suspend fun <T> emit(label: String, make: suspend () -> T) {
                runCatching { make() }.onSuccess { value ->
                    val newSections = when (value) {
                        is MfaDashboardData -> listOf(value)
                        is List<*> -> value.filterIsInstance<MfaDashboardData>()
                        else -> emptyList()
                    }
                    mutable.update { it.copy(sections = it.sections + newSections) }
                    persistCache()
                    if (value is MfaNamedList && value.items.isNotEmpty()) hydrate(value.items.mapNotNull(MfaAlbum::id))
                }.onFailure { failure(label, it as? Exception ?: IllegalStateException(it)) }
                completed++; mutable.update { it.copy(attempted = completed) }
            }
            // Raw JSON from the two bundle calls. Their launches write these, and they are read
            // only after coroutineScope has waited for all six launches.
            var latestGenre = ""; var latestMood = ""
            coroutineScope {
                launch { emit("dashboard") { repository.getDashboard() } }
                launch { emit("discovery") { withContext(Dispatchers.IO) { MFAMusicBridge.discovery() } } }
                launch { emit("classical_artists") { repository.classicalArtists("classical music") } }
                launch { emit("albums") { repository.newReleases(limit = 4) } }
                // A failure leaves an empty string here; latestPlaylists then records the parse
                // error for that row.
                launch { latestGenre = runCatching { withContext(Dispatchers.IO) { MFAMusicBridge.bundle("getlatestgenre", emptyMap()) } }.getOrDefault(""); completed++; mutable.update { it.copy(attempted = completed) } }
                launch { latestMood = runCatching { withContext(Dispatchers.IO) { MFAMusicBridge.bundle("getlatestmood", emptyMap()) } }.getOrDefault(""); completed++; mutable.update { it.copy(attempted = completed) } }
            }
            // mapNotNull runs all three commands before the loop starts. Rows are added in the
            // order Stations, Songs by Genre, Songs by Mood, skipping empty ones.
            for ((title, playlists) in listOf("getstations" to "Stations", "getlatestgenre" to "Songs by Genre", "getlatestmood" to "Songs by Mood").mapNotNull { (command, title) ->
                val playlists = when (command) {
                    "getstations" -> repository.stationPlaylists()
                    else -> latestPlaylists(title, if (command == "getlatestgenre") latestGenre else latestMood)
                }
                if (playlists.isNotEmpty()) title to playlists else null // Omit backend-empty picker rows.
            }) {
                // Each row is appended as a section holding only playlists. Its playlists are then
                // loaded at the same time, and a failure is recorded under the playlist title, or
                // the row title, without stopping the rest.
                mutable.update { it.copy(phase = title, sections = it.sections + MfaDashboardData(title, null, null, null, null, null, null, playlists, null)) }
                persistCache()
                // Loaded tracks are merged into every section that lists this playlist, with
                // duplicates removed by track id, and become that playlist's own tracks.
                kotlinx.coroutines.coroutineScope { playlists.forEach { playlist -> launch { runCatching { repository.loadPlaylist(playlist) }.onSuccess { loaded -> mutable.update { it.copy(sections = it.sections.map { s -> if (s.playlists?.any { p -> p.id == playlist.id } == true) s.copy(tracks = CatalogProjection.withoutUnsupported((s.tracks.orEmpty() + loaded.tracks).distinctBy(MfaTrack::id), loaded), playlists = s.playlists.map { p -> if (p.id == playlist.id) p.copy(tracks = CatalogProjection.withoutUnsupported(loaded.tracks, loaded)) else p }) else s }) }; hydrate(loaded.albums.mapNotNull(MfaAlbum::id)) }.onFailure { failure(playlist.title ?: title, it as? Exception ?: IllegalStateException(it)) } } } }
            }
            // Reached only after every playlist load in every row has finished.
            mutable.update { it.copy(running = false, phase = "Complete") }
            persistCache()
        }
    }

    /**
     * Playlist ids take the form latest:<encoded section>:<encoded item value>. On a parse failure
     * it records an error and returns an empty list; for section "Songs by Genre" the key is
     * getlatestsongsbygenre.
     */
    private fun latestPlaylists(section: String, rawJson: String): List<MfaPlaylist> =
        runCatching {
            Json.decodeFromString(MfaNamedListResponse.serializer(), rawJson).items.map { item ->
                MfaPlaylist(id = "latest:${URLEncoder.encode(section, "UTF-8")}:${query(item.value)}", title = item.name, content = section, listQueryItems = mapOf(section to item.value))
            }
        }.getOrElse {
            failure("getlatest" + section.lowercase().filter(Char::isLetter), it as? Exception ?: IllegalStateException(it))
            emptyList()
        }

    private fun query(value: String) = URLEncoder.encode(value, "UTF-8")

    internal suspend fun hydrate(ids: List<Int>) {
        val timestamp = System.currentTimeMillis()
        val current = mutable.value.details
        // Skip albums whose details are cached, were refreshed recently and
        // whose signed artwork links are still valid.
        val pending = ids.distinct().filterNot {
            // A timestamp of 0 means never refreshed. sortedBy puts false before true, so missing
            // albums and albums with expiring artwork are fetched before albums that are only past
            // the refresh interval.
            current.containsKey(it) &&
                albumFreshness?.getLong(it.toString(), 0L) ?: 0L != 0L &&
                timestamp - (albumFreshness?.getLong(it.toString(), 0L) ?: 0L) < ARTWORK_REFRESH_INTERVAL_MS &&
                !signedArtworkExpired(current[it], timestamp)
        }.sortedBy { current.containsKey(it) && !signedArtworkExpired(current[it], timestamp) }
        // Resets progress to this call's pending count, replacing whatever phase the caller had
        // shown.
        mutable.update { it.copy(phase = "Album details", attempted = 0, total = pending.size) }
        var completed = 0
        // Example: 10 pending ids run as batches of 4, 4 and 2, and attempted goes 4, 8, 10. Each
        // batch waits for all its requests before the next one starts.
        pending.chunked(4).forEach { batch ->
            val outcomes = coroutineScope {
                batch.map { id ->
                    async {
                        try {
                            Triple<Int, MfaAlbum?, Exception?>(id, repository.getAlbum(id), null)
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            Triple<Int, MfaAlbum?, Exception?>(id, null, error)
                        }
                    }
                }.awaitAll()
            }
            // Keyed by the id the returned album carries; an album returned without an id is
            // dropped.
            val loaded = outcomes.mapNotNull { (_, album, _) -> album?.let { a -> a.id?.let { it to a } } }.toMap()
            val errors = outcomes.mapNotNull { (id, _, error) ->
                error?.let { "getalbum album_id=$id" to (it.message ?: "") }
            }.toMap()
            // Successful ids clear their earlier error entries. New failures are added after that
            // removal.
            val recoveredKeys = loaded.keys.map { "getalbum album_id=$it" }.toSet()
            completed += batch.size
            mutable.update { it.copy(details = it.details + loaded, errors = it.errors - recoveredKeys + errors, phase = "Album details", attempted = completed) }
            if (loaded.isNotEmpty()) {
                // Only albums that loaded get a timestamp, so failed ids are tried again next
                // time.
                val freshness = albumFreshness?.edit()
                loaded.keys.forEach { freshness?.putLong(it.toString(), System.currentTimeMillis()) }
                freshness?.apply()
                persistCache()
            }
        }
    }

    /**
     * Inserts or replaces one album's details, clears its error and marks it fresh; an album with
     * no id is ignored.
     */
    fun mergeAlbum(album: MfaAlbum) {
        album.id?.let {
            mutable.update { s -> s.copy(details = s.details + (it to album), errors = s.errors - "getalbum album_id=$it") }
            albumFreshness?.edit()?.putLong(it.toString(), System.currentTimeMillis())?.apply()
            persistCache()
        }
    }

    fun mergeSearch(found: List<MfaDashboardData>) {
        // New sections go first. distinct drops only sections equal in every field, so a changed
        // section with the same title appears twice.
        mutable.update { it.copy(sections = (found + it.sections).distinct()) }
        persistCache()
    }

    /**
     * Returns an empty list for a blank query. ensureStarted may launch a refresh but is not
     * awaited, so local results come from the state at call time.
     */
    suspend fun search(query: String): List<MfaDashboardData> {
        ensureStarted()
        val allSections = mutable.value
        val text = query.trim()
        if (text.isEmpty()) return emptyList()
        // Local matches are case-insensitive substring matches: tracks on title plus artist names,
        // albums and playlists on title.
        val local = MfaDashboardData(
            title = "Search results",
            tracks = allSections.tracks().filter { "${it.title.orEmpty()} ${it.artist.orEmpty().joinToString { artist -> artist.name.orEmpty() }}".contains(text, ignoreCase = true) },
            albums = allSections.albums().filter { it.title.orEmpty().contains(text, ignoreCase = true) },
            artists = AutomotiveCatalogProjection.artists(allSections).filter { it.name.orEmpty().contains(text, ignoreCase = true) },
            playlists = allSections.sections.flatMap { it.playlists.orEmpty() }.filter { it.title.orEmpty().contains(text, ignoreCase = true) }.distinctBy(MfaPlaylist::id),
        )
        // Remote results are merged into the stored sections and clear any earlier searchitem
        // error. If the remote call fails, the error is recorded. The local results are then
        // returned alone when any local list is non-empty; otherwise the exception propagates.
        val remote = try {
            repository.search(text).also { mergeSearch(it); mutable.update { s -> s.copy(errors = s.errors - "searchitem") } }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure("searchitem", error)
            if (local.albums.orEmpty().isNotEmpty() || local.tracks.orEmpty().isNotEmpty() || local.artists.orEmpty().isNotEmpty() || local.playlists.orEmpty().isNotEmpty()) emptyList() else throw error
        }
        // Remote sections come first, followed by the single local section.
        return remote + local
    }
}

// The dashboard-merging refresh (restores the disk cache, merges sections by title, expands each with its category): part of CatalogStore.
internal suspend fun CatalogStore.refreshDashboard() {
    // Restores the disk cache first, then clears details. hydrate then finds no cached details and
    // fetches every album id it is given.
    run {
        restoreCache()
        mutable.update { it.copy(details = emptyMap(), running = true, phase = "Loading dashboard", attempted = 0) }
        try {
            // A failure here skips everything below and is recorded as app_dashboard; the finally
            // block still runs.
            val sections = repository.getDashboard()
            // Merge fresh sections with albums already known under the same title; keep sections not returned this time.
            mutable.update { state ->
                val merged = sections.map { incoming ->
                    val prior = state.sections.filter { it.title == incoming.title }
                    // Incoming albums come first, so distinctBy keeps the fresh copy when an id
                    // appears in both.
                    incoming.copy(albums = ((incoming.albums.orEmpty()) + prior.flatMap { it.albums.orEmpty() }).distinctBy { it.id })
                }
                val others = state.sections.filter { old -> sections.none { it.title == old.title } }
                state.copy(sections = merged + others)
            }
            // This first pass covers only the fresh dashboard albums, before the slower category
            // expansion.
            hydrate(sections.flatMap { it.albums.orEmpty() }.mapNotNull { it.id }.distinct())
            // Expand every non-empty, titled section with its full category listing.
            sections.filter { !it.albums.isNullOrEmpty() && !it.title.isNullOrBlank() }.forEach { source ->
                mutable.update { it.copy(phase = "Loading ${source.title}") }
                try {
                    // source.title is non-null here because of the filter above. Albums from the
                    // category are added to the section with the same title, with duplicates
                    // removed by id. A failed category is recorded and the loop goes on.
                    val exhausted = repository.getCategory(source.title!!).flatMap { it.albums.orEmpty() }
                    mutable.update { state ->
                        state.copy(sections = state.sections.map { current ->
                            if (current.title == source.title) current.copy(albums = ((current.albums.orEmpty()) + exhausted).distinctBy { it.id }) else current
                        })
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    failure("showmore category=${source.title}", error)
                }
            }
            // This second pass covers every album now known, including category additions. Ids
            // loaded in the first pass are skipped if they are within the refresh interval and
            // their artwork has not expired.
            hydrate(mutable.value.albums().mapNotNull { it.id })
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure("app_dashboard", error)
        } finally {
            // Runs on success, failure and cancellation, so running never stays true after this
            // call ends.
            mutable.update { it.copy(running = false, phase = "Available records loaded; full eligible backend count unverified") }
            persistCache()
        }
    }
}
