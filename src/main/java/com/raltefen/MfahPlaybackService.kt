/*
 * Runs a Media3 library service that owns one ExoPlayer and one MediaLibrarySession and serves a
 * browsable, searchable catalog to connected controllers. onCreate builds the notification
 * provider, the player, an optional vehicle park gate on automotive devices, a player listener,
 * and then the session. After the session exists it registers a Firebase auth listener, whose
 * Firestore snapshot listeners call notifyChildrenChanged when saved playlists change. Controller
 * requests go through CatalogSessionCallback, which runs library lookups on serviceScope's IO
 * threads and pages the results. Video is blocked while an automotive vehicle is not parked, both
 * when browsing and during playback, and onDestroy undoes the registrations before releasing the
 * session and player.
 */
package com.raltefen

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.raltefen.automotive.MfahAutomotiveCatalogResolver
import com.raltefen.automotive.MfahAutomotiveNowPlaying
import com.raltefen.automotive.MfahAutomotivePlaybackAuthorityState
import com.raltefen.automotive.MfahAutomotiveTransportSnapshot
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChangedBy

@OptIn(UnstableApi::class)
class MfahPlaybackService: MediaLibraryService() {
    /**
     * TAG prefixes every player log line, SESSION_ID names the library session, and the
     * notification id and channel id go to the media notification provider built in onCreate.
     */
    private companion object {
        const val TAG = "MFAH_CATALOG_PLAYER"
        const val SESSION_ID = "mfah.catalog"
        const val NOTIFICATION_CHANNEL_ID = "mfah_catalog_playback"
        const val NOTIFICATION_ID = 42001
    }

    internal var mediaSession: MediaLibrarySession? = null
    internal var exoPlayer: ExoPlayer? = null
    private var vehicleGate: PalmerVehicleGate? = null
    /**
     * Written from the vehicle gate callback and read from player callbacks and from IO coroutines
     * through videoAllowed, so the write must be visible across threads.
     */
    @Volatile
    internal var vehicleParked = false
    /**
     * Each auth change, including sign-out, rebuilds the Firestore playlist listeners for the new
     * uid or for none.
     */
    private val authObserver = FirebaseAuth.AuthStateListener { auth -> observeSavedPlaylists(auth.currentUser?.uid) }
    /**
     * playlistListeners holds the single query on the user's own playlists; itemListeners holds
     * one item query per playlist document id and is compared against each snapshot to find
     * playlists that were added or dropped.
     */
    private val playlistListeners = mutableListOf<ListenerRegistration>()
    private val itemListeners = mutableMapOf<String, ListenerRegistration>()

    override fun onCreate() {
        super.onCreate()
        // The provider is set before the session is built so the session's playback notification
        // uses this id and channel.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(NOTIFICATION_ID)
                .setChannelId(NOTIFICATION_CHANNEL_ID)
                .build()
        )
        val attrs = AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .setUsage(C.USAGE_MEDIA)
            .build()
        // Passing true with the attributes lets the player manage audio focus itself, and the
        // noisy flag pauses playback when the audio output is unplugged.
        val playerRef = ExoPlayer.Builder(this)
            .setAudioAttributes(attrs, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        exoPlayer = playerRef
        if (automotiveDevice) {
            // When the vehicle leaves park, stop any video and disable video tracks.
            vehicleGate = PalmerVehicleGate(this) { parked ->
                vehicleParked = parked
                if (!parked) {
                    // Video counts as playing if the item is tagged as video or a video track
                    // group is currently selected, which also catches video in items without that
                    // metadata.
                    val video = playerRef.currentMediaItem?.mediaMetadata?.mediaType == MediaMetadata.MEDIA_TYPE_VIDEO || playerRef.currentTracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }
                    if (video) playerRef.pause()
                    // The video track type stays disabled in the player's selection parameters
                    // after this point, so later items load without video tracks.
                    playerRef.trackSelectionParameters = playerRef.trackSelectionParameters.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build()
                }
            }.also { it.start() }
        }
        // Startup runs on the main thread because ExoPlayer must be used from the thread it was
        // built on.
        serviceScope.launch(Dispatchers.Main) {
            runPlaybackStartup(playerRef, this@MfahPlaybackService)
        }
        playerRef.addListener(object: Player.Listener {
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                // The log includes the asset id, the Media3 error code name and the position, so a
                // failure can be matched to an item and a point in it.
                Log.e(TAG, "asset=${currentAssetId(playerRef)} layer=PLAYER code=${error.errorCodeName} positionMs=${playerRef.currentPosition}", error)
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.d(TAG, "asset=${currentAssetId(playerRef)} state=${stateName(playbackState)} playWhenReady=${playerRef.playWhenReady} positionMs=${playerRef.currentPosition}")
                // Every state change republishes the transport snapshot under the catalog
                // authority, so other automotive components see the current state.
                publishCatalogNowPlaying(playerRef)
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Catches video playback that starts while the vehicle is moving; the early return
                // also skips the recent-play record, the log and the publish for this event.
                if (isPlaying && automotiveDevice && !vehicleParked && playerRef.currentMediaItem?.mediaMetadata?.mediaType == MediaMetadata.MEDIA_TYPE_VIDEO) {
                    playerRef.pause()
                    return
                }
                // Recent plays are stored as wall-clock millis keyed by media id in the
                // mfah_recent preferences; video items are never recorded.
                if (isPlaying) playerRef.currentMediaItem?.takeIf { it.mediaMetadata.mediaType != MediaMetadata.MEDIA_TYPE_VIDEO }?.let { item -> getSharedPreferences("mfah_recent", Context.MODE_PRIVATE).edit().putLong(item.mediaId, System.currentTimeMillis()).apply() }
                Log.d(TAG, "asset=${currentAssetId(playerRef)} isPlaying=$isPlaying positionMs=${playerRef.currentPosition}")
                publishCatalogNowPlaying(playerRef)
            }

            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                // Called each time the player gets a new audio session id, so anything attached to
                // the previous id is replaced.
                AudioProfiles.attach(this@MfahPlaybackService, audioSessionId)
            }

            override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
                publishCatalogNowPlaying(playerRef)
            }

            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // A blank or missing media id is logged as unknown, the same way currentAssetId
                // does it.
                Log.d(TAG, "asset=${mediaItem?.mediaId?.takeIf { it.isNotBlank() } ?: "unknown"} transitionReason=$reason index=${playerRef.currentMediaItemIndex}")
                publishCatalogNowPlaying(playerRef)
            }

            override fun onRenderedFirstFrame() {
                Log.d(TAG, "asset=${currentAssetId(playerRef)} firstFrame=true")
            }

            override fun onTracksChanged(tracks: androidx.media3.common.Tracks) {
                // A second guard besides onIsPlayingChanged: a video track selected while not
                // parked pauses playback even if the item's metadata did not mark it as video.
                if (automotiveDevice && !vehicleParked && tracks.groups.any { it.type == C.TRACK_TYPE_VIDEO && it.isSelected }) playerRef.pause()
                // Logs every track in every group, selected or not, with its codec, size and
                // whether the device supports it.
                tracks.groups.forEach { group ->
                    repeat(group.length) { index ->
                        val format = group.getTrackFormat(index)
                        Log.d(TAG, "asset=${currentAssetId(playerRef)} mime=${format.sampleMimeType} codecs=${format.codecs} size=${format.width}x${format.height} selected=${group.isTrackSelected(index)} supported=${group.isTrackSupported(index)}")
                    }
                }
            }
        })
        // The session activity opens the automotive activity on car devices and the catalog
        // activity elsewhere; the request code 42 and FLAG_UPDATE_CURRENT reuse one PendingIntent.
        mediaSession = MediaLibrarySession.Builder(this, playerRef, CatalogSessionCallback())
            .setSessionActivity(
                PendingIntent.getActivity(
                    this, 42,
                    Intent(this, if (automotiveDevice) PalmerAutomotiveActivity::class.java else CatalogPlaybackActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .setId(SESSION_ID)
            .build()

        // Firebase calls an auth listener as soon as it is added, so observeSavedPlaylists runs
        // right away; the session is already built, so its notifications reach controllers.
        FirebaseAuth.getInstance().addAuthStateListener(authObserver)
        CatalogStore.initialize(applicationContext)
        CatalogStore.ensureStarted()
        serviceScope.launch(Dispatchers.Main) {
            // Collects only when the sections or the details of the catalog state change, so other
            // state updates do not rerun the counts collector.
            CatalogStore.state.distinctUntilChangedBy { it.sections to it.details }.collect(CatalogCountsCollector(this@MfahPlaybackService))
        }
    }

    /**
     * Tears down every existing listener before installing new ones, so a user switch never leaves
     * listeners of the previous user active.
     */
    private fun observeSavedPlaylists(uid: String?) {
        playlistListeners.forEach { it.remove() }
        playlistListeners.clear()
        itemListeners.values.forEach { it.remove() }
        itemListeners.clear()
        // With no signed-in user, the playlists node is reported as having zero children and no
        // Firestore query is made.
        if (uid == null) { mediaSession?.notifyChildrenChanged("mfah:playlists", 0, null); return }
        val firestore = FirebaseFirestore.getInstance()
        playlistListeners += firestore.collection("playlists").whereEqualTo("ownerUid", uid).addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e(TAG, "Saved playlist refresh failed", error)
                return@addSnapshotListener
            }
            // The set of playlist document ids owned by the user; on a snapshot error the previous
            // listeners stay in place.
            val locals = snapshot?.documents.orEmpty().map { it.id }.toSet()
            // Item listeners for playlists that are gone are removed, and each such playlist node
            // is told it changed with a count of zero.
            itemListeners.keys.filterNot(locals::contains).forEach { id -> itemListeners.remove(id)?.remove(); mediaSession?.notifyChildrenChanged("playlist:$id", 0, null) }
            // The reported count is the user's playlists plus the catalog's distinct playlists;
            // for example 3 saved playlists and catalog playlists a, b, a give 3 + 2 = 5.
            mediaSession?.notifyChildrenChanged("mfah:playlists", locals.size + CatalogStore.state.value.sections.flatMap { it.playlists.orEmpty() }.distinctBy { it.id }.size, null)
            (locals - itemListeners.keys).forEach { id ->
                itemListeners[id] = firestore.collection("playlist_items").whereEqualTo("playlistId", id).addSnapshotListener { itemSnapshot, itemError ->
                    if (itemError != null) { Log.e(TAG, "Playlist $id items refresh failed", itemError); return@addSnapshotListener }
                    // Only items whose contentType is track or audio are counted; 5 documents
                    // holding 3 tracks, 1 audio and 1 video report 4 children.
                    mediaSession?.notifyChildrenChanged("playlist:$id", itemSnapshot?.documents.orEmpty().count { it.getString("contentType") in listOf("track", "audio") }, null)
                }
            }
        }
    }

    /**
     * Publishes the transport state with the catalog as the authority; onDestroy clears the same
     * authority from the now-playing state.
     */
    private fun publishCatalogNowPlaying(player: Player) {
        MfahAutomotiveTransportSnapshot.publish(
            MfahAutomotivePlaybackAuthorityState.CATALOG,
            player
        )
    }

    /**
     * Every controller gets the same session; access checks happen per request in the callback,
     * for example videoAllowed.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // The gate is stopped first so its callback cannot touch the player after the player is
        // released.
        vehicleGate?.stop()
        FirebaseAuth.getInstance().removeAuthStateListener(authObserver)
        playlistListeners.forEach { it.remove() }
        itemListeners.values.forEach { it.remove() }
        // Cancelling the scope stops startup, catalog collection and any pending lookups; a future
        // whose block had not yet run is left unsettled.
        serviceScope.cancel()
        MfahAutomotiveNowPlaying.clear(MfahAutomotivePlaybackAuthorityState.CATALOG)
        mediaSession?.release()
        mediaSession = null
        AudioProfiles.release()
        exoPlayer?.release()
        exoPlayer = null
        super.onDestroy()
    }


    /**
     * Property initializers run when the object is built, before onCreate, so the scope exists
     * although it is declared below onCreate; SupervisorJob keeps one failed lookup from
     * cancelling the other coroutines.
     */
    internal val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private fun currentAssetId(player: Player): String = player.currentMediaItem?.mediaId?.takeIf { it.isNotBlank() } ?: "unknown"
    private fun stateName(state: Int): String = when (state) {
        Player.STATE_IDLE -> "IDLE"; Player.STATE_BUFFERING -> "BUFFERING"; Player.STATE_READY -> "READY"; Player.STATE_ENDED -> "ENDED"; else -> state.toString()
    }

    /**
     * Asks the package manager on every access, not once.
     */
    internal val automotiveDevice: Boolean
        get() = packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)

    internal val automotiveCatalogResolver = MfahAutomotiveCatalogResolver()

    /**
     * Handles controller browse, search, item and queue requests, mostly as futures settled from
     * serviceScope coroutines.
     */
    internal inner class CatalogSessionCallback: MediaLibrarySession.Callback {
        internal val library = MFAHMediaLibrary(this@MfahPlaybackService)
        // Maps user:query to the time it was cached and the results; elapsedRealtime is used so
        // changes to the wall clock do not affect expiry.
        private val searches = ConcurrentHashMap<String, Pair<Long, List<MediaItem>>>()
        internal val scope get() = serviceScope
        // The block runs on the IO dispatcher; settleFuture routes a failure into the future as an exception.
        private fun <T> result(block: suspend () -> T): ListenableFuture<T> = SettableFuture.create<T>().also { future ->
            serviceScope.launch {
                settleFuture(future, block)
            }
        }
        // Video is only offered to this app's own controller while the vehicle is parked.
        internal fun videoAllowed(controller: MediaSession.ControllerInfo): Boolean = automotiveDevice && vehicleParked && controller.uid == android.os.Process.myUid()
        // The index range comes from pageBounds for the page number, page size and list size, and
        // each index is read from items in order.
        internal fun page(items: List<MediaItem>, pageNumber: Int, pageSize: Int): List<MediaItem> = AutomotiveCatalogProjection.pageBounds(pageNumber, pageSize, items.size).map(items::get)

        // Results are cached per user and query for 30 seconds.
        internal suspend fun search(query: String): List<MediaItem> {
            val key = "${FirebaseAuth.getInstance().currentUser?.uid.orEmpty()}:$query"
            // A signed-out user searching jazz uses the key :jazz, so cached results are never
            // shared between users.
            searches[key]?.takeIf { SystemClock.elapsedRealtime() - it.first < 30_000L }?.let { return it.second }
            return library.search(query).also {
                // The whole cache is dropped once it holds more than 32 entries, so it holds at
                // most 33 keys between clears.
                if (searches.size > 32) searches.clear()
                searches[key] = SystemClock.elapsedRealtime() to it
            }
        }

        override fun onGetLibraryRoot(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, params: MediaLibraryService.LibraryParams?): ListenableFuture<LibraryResult<MediaItem>> {
            // Copies the controller's extras, then marks search as supported and asks for grid
            // display of browsable nodes and list display of playable ones.
            val extras = Bundle(params?.extras ?: Bundle()).apply { putBoolean(androidx.media.utils.MediaConstants.BROWSER_SERVICE_EXTRAS_KEY_SEARCH_SUPPORTED, true); putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM); putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE, MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM) }
            return Futures.immediateFuture(LibraryResult.ofItem(library.root(), MediaLibraryService.LibraryParams.Builder().setExtras(extras).build()))
        }

        // The whole child list is built before paging; exact ids are matched first, then prefixes
        // in the order listed, and any other id falls back to library.children.
        override fun onGetChildren(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String, page: Int, pageSize: Int, params: MediaLibraryService.LibraryParams?): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = result {
            val children = when (parentId) {
                // Video nodes give an empty list unless videoAllowed passes, so moving cars and
                // other apps' controllers never see video items.
                MFAHMediaLibrary.AUTOMOTIVE_ROOT -> library.children(parentId); MFAHMediaLibrary.AUTOMOTIVE_PLAYLISTS -> library.playlists(); MFAHMediaLibrary.AUTOMOTIVE_ALBUMS -> library.albums(); MFAHMediaLibrary.AUTOMOTIVE_TRACKS -> library.tracks(); MFAHMediaLibrary.AUTOMOTIVE_VIDEOS -> if (videoAllowed(browser)) library.videos() else emptyList()
                // Section nodes pass whether the browser runs under this app's uid, so the library
                // can shape the section for its own controller.
                MFAHMediaLibrary.AUTOMOTIVE_SECTION_MUSIC -> library.automotiveChildren(parentId, browser.uid == android.os.Process.myUid())
                MFAHMediaLibrary.AUTOMOTIVE_GENRES -> library.genres(); MFAHMediaLibrary.AUTOMOTIVE_ARTISTS -> library.artists(); MFAHMediaLibrary.AUTOMOTIVE_PODCASTS -> library.podcastFeeds(); "mfah:playlists" -> library.playlists(); "mfah:playlist:videos" -> if (videoAllowed(browser)) library.playlistVideos() else emptyList(); "mfah:playlist:podcasts" -> library.savedPodcasts(); "mfah:playlist:playlists" -> library.savedCurations()
                MFAHMediaLibrary.AUTOMOTIVE_AUDIOBOOKS -> library.audioBookChildren(parentId); MFAHMediaLibrary.AUTOMOTIVE_NEWEST_EPISODES -> library.newestEpisodes(); MFAHMediaLibrary.AUTOMOTIVE_FEATURED_ALBUMS -> library.albums(); MFAHMediaLibrary.AUTOMOTIVE_SECTION_PODCASTS -> library.automotiveChildren(parentId, browser.uid == android.os.Process.myUid())
                MFAHMediaLibrary.AUTOMOTIVE_AUDIO_BOOK_GENRE -> library.audioBookChildren(parentId); MFAHMediaLibrary.AUTOMOTIVE_AUDIO_BOOK_YEARS -> library.audioBookChildren(parentId); MFAHMediaLibrary.AUTOMOTIVE_SECTION_AUDIO_BOOKS -> library.automotiveChildren(parentId, browser.uid == android.os.Process.myUid())
                MFAHMediaLibrary.AUTOMOTIVE_COLLECTIONS -> library.collections(); MFAHMediaLibrary.AUTOMOTIVE_SAVED -> library.saved(); MFAHMediaLibrary.AUTOMOTIVE_RECENT -> library.recent(); MFAHMediaLibrary.AUTOMOTIVE_NEW_RELEASES -> library.newReleases(); MFAHMediaLibrary.AUTOMOTIVE_RANDOM -> emptyList()
                MFAHMediaLibrary.AUTOMOTIVE_VIDEO_GENRES -> if (videoAllowed(browser)) library.videos() else emptyList(); MFAHMediaLibrary.AUTOMOTIVE_SECTION_VIDEOS -> library.automotiveChildren(parentId, browser.uid == android.os.Process.myUid())
                MFAHMediaLibrary.AUTOMOTIVE_VIDEO_PLAYLISTS -> if (videoAllowed(browser)) library.videos() else emptyList(); MFAHMediaLibrary.AUTOMOTIVE_VIDEO_COLLECTIONS -> if (videoAllowed(browser)) library.videos() else emptyList(); MFAHMediaLibrary.AUTOMOTIVE_VIDEO_SAVED -> if (videoAllowed(browser)) library.videos() else emptyList()
                MFAHMediaLibrary.AUTOMOTIVE_VIDEO_RECENT -> if (videoAllowed(browser)) library.videos() else emptyList(); MFAHMediaLibrary.AUTOMOTIVE_VIDEO_MORE -> if (videoAllowed(browser)) library.videos() else emptyList()
                else -> when {
                    parentId.startsWith(MFAHMediaLibrary.AUTOMOTIVE_PLAYLIST_PREFIX) -> library.children(parentId)
                    parentId.startsWith(MFAHMediaLibrary.AUTOMOTIVE_ALBUM_PREFIX) -> library.children(parentId)
                    parentId.startsWith("section:") -> library.children(parentId)
                    parentId.startsWith("playlist:") -> library.children(parentId)
                    parentId.startsWith("album:") -> library.children(parentId)
                    parentId.startsWith("podcast:") -> library.children(parentId)
                    parentId.startsWith("collection:") -> library.children(parentId)
                    parentId.startsWith(MFAHMediaLibrary.AUTOMOTIVE_AUDIO_BOOK_GENRE_PREFIX) -> library.audioBookChildren(parentId)
                    parentId.startsWith(MFAHMediaLibrary.AUTOMOTIVE_AUDIO_BOOK_YEAR_PREFIX) -> library.audioBookChildren(parentId)
                    parentId.startsWith(MFAHMediaLibrary.AUTOMOTIVE_AUDIO_BOOK_PREFIX) -> library.children(parentId)
                    parentId.startsWith(MFAHMediaLibrary.AUTOMOTIVE_PODCAST_PREFIX) -> library.children(parentId)
                    parentId.startsWith(MFAHMediaLibrary.AUTOMOTIVE_GENRE_PREFIX) -> library.children(parentId)
                    parentId.startsWith(MFAHMediaLibrary.AUTOMOTIVE_ARTIST_PREFIX) -> library.children(parentId)
                    // The query text after the prefix goes to queryChildren without any other
                    // change.
                    parentId.startsWith("mfah:query:") -> library.queryChildren(parentId.removePrefix("mfah:query:"))
                    else -> library.children(parentId)
                }
            }
            LibraryResult.ofItemList(page(children, page, pageSize), null)
        }

        override fun onGetItem(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, mediaId: String): ListenableFuture<LibraryResult<MediaItem>> = result {
            // An unknown media id gives RESULT_ERROR_BAD_VALUE instead of a null item.
            library.item(mediaId)?.let { LibraryResult.ofItem(it, null) } ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
        }

        override fun onSearch(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String, params: MediaLibraryService.LibraryParams?): ListenableFuture<LibraryResult<Void>> = result {
            // The search fills the 30-second cache, so the onGetSearchResult that follows reuses
            // it; the notification only carries the result count.
            val found = search(query); session.notifySearchResultChanged(browser, query, found.size, params); LibraryResult.ofVoid()
        }

        override fun onGetSearchResult(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, query: String, page: Int, pageSize: Int, params: MediaLibraryService.LibraryParams?): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = result {
            LibraryResult.ofItemList(page(search(query), page, pageSize), null)
        }


        override fun onSubscribe(session: MediaLibrarySession, browser: MediaSession.ControllerInfo, parentId: String, params: MediaLibraryService.LibraryParams?): ListenableFuture<LibraryResult<Void>> = result {
            // Only a controller that is still connected is told about the node; the reported count
            // is the last index pageBounds gives for page 0 of size 100 over 100 items, plus one.
            if (session.connectedControllers.contains(browser)) session.notifyChildrenChanged(browser, parentId, AutomotiveCatalogProjection.pageBounds(0, 100, 100).last + 1, params)
            LibraryResult.ofVoid()
        }
        // Resolves the items through onAddMediaItems, then picks the start item; directExecutor
        // runs the transform on whatever thread completes that future.
        override fun onSetMediaItems(session: MediaSession, controller: MediaSession.ControllerInfo, items: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<MediaSession.MediaItemsWithStartPosition> = Futures.transform(onAddMediaItems(session, controller, items), { resolved ->
            val queue = resolved ?: emptyList()
            // The start item is found by media id in the resolved queue because resolving can
            // change the list; with items a, b, c and startIndex 1, if b is dropped, indexOfFirst
            // gives -1 and playback starts at index 0.
            val selectedId = items.getOrNull(startIndex.coerceAtLeast(0))?.mediaId
            val selected = queue.indexOfFirst { it.mediaId == selectedId }.coerceAtLeast(0)
            val mediaItem = queue.getOrNull(selected)
            // Podcast episodes resume from their saved position when no start position is given.
            val resumePosition = if (startPositionMs == C.TIME_UNSET && mediaItem?.mediaId?.startsWith("podcast:") == true) getSharedPreferences("mfah_resume", Context.MODE_PRIVATE).getLong(mediaItem.mediaId, 0L) else startPositionMs
            MediaSession.MediaItemsWithStartPosition(queue, selected, resumePosition)
        }, MoreExecutors.directExecutor())
        override fun onAddMediaItems(mediaSession: MediaSession, controller: MediaSession.ControllerInfo, mediaItems: MutableList<MediaItem>): ListenableFuture<MutableList<MediaItem>> {
            // An empty request finishes at once with an empty list and starts no coroutine.
            if (mediaItems.isEmpty()) return Futures.immediateFuture(mutableListOf())
            // The future is handed to resolveAddedMediaItems, and nothing here completes it, so
            // that call must settle it.
            return SettableFuture.create<MutableList<MediaItem>>().also { future -> serviceScope.launch {
                resolveAddedMediaItems(this@MfahPlaybackService, mediaItems, controller, future)
            } }
        }
    }
}
