/*
 * Runs a Media3 library service that plays radio streams and podcast episodes on one ExoPlayer,
 * serves a browse and search tree to automotive hosts, and shares playback with a separate catalog
 * player. onCreate builds the catalog handoff, the player, the host controls and the session, in
 * that order. The player listener republishes transport state and records stream song titles.
 * LibraryCallback answers browse, search and add requests, doing the slower work on a coroutine
 * and completing a SettableFuture. The authority stored in MfahAutomotiveNowPlaying decides
 * whether host transport commands reach the radio player or go to the catalog controls.
 */
package com.raltefen

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.SettableFuture
import com.raltefen.automotive.MfahAutomotiveCatalogHandoff
import com.raltefen.automotive.MfahAutomotiveHostControls
import com.raltefen.automotive.MfahAutomotiveHostIntegration
import com.raltefen.automotive.MfahAutomotiveNowPlaying
import com.raltefen.automotive.MfahAutomotivePlayableRouter
import com.raltefen.automotive.MfahAutomotivePlaybackAuthority
import com.raltefen.automotive.MfahAutomotivePlaybackAuthorityState
import com.raltefen.automotive.MfahAutomotivePodcastResolver
import com.raltefen.automotive.MfahAutomotiveSearch
import com.raltefen.automotive.MfahAutomotiveTransportSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class RadioPlaybackService : MediaLibraryService() {
    private companion object {
        const val SESSION_ID = "mfah.radio"
    }

    /**
     * Null before onCreate and after onDestroy, so every callback that uses it first bails out on
     * null.
     */
    private var exoPlayer: ExoPlayer? = null
    private var mediaSession: MediaLibrarySession? = null
    private var automotiveHostControls: MfahAutomotiveHostControls? = null
    /**
     * Internal, so other code in the module can reach it. It pauses and starts catalog playback
     * whenever the radio player gives up or takes back control.
     */
    internal var automotiveCatalogHandoff: MfahAutomotiveCatalogHandoff? = null

    private val automotiveHost = MfahAutomotiveHostIntegration()
    private val automotivePlayableRouter = MfahAutomotivePlayableRouter()
    private val automotivePodcastResolver = MfahAutomotivePodcastResolver()
    private val automotiveSearch = MfahAutomotiveSearch()
    /**
     * SupervisorJob keeps one failed browse or search coroutine from cancelling the others. The IO
     * dispatcher serves browse and search, while onAddMediaItems switches to Main. onDestroy
     * cancels this scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Lazy, so packageName is read only on first use, after the service has its context. It serves
     * as fallback artwork, and saveCurrentSongMetadata compares against it so the logo is never
     * saved as song art.
     */
    private val brandingUri: Uri by lazy {
        Uri.parse("android.resource://$packageName/${R.drawable.mfah_logo}")
    }

    override fun onCreate() {
        super.onCreate()

        // Created before the player because the host controls built just below need it.
        automotiveCatalogHandoff = MfahAutomotiveCatalogHandoff(this)

        // The true argument lets ExoPlayer manage audio focus. Noisy handling pauses playback when
        // output becomes noisy, such as when headphones are unplugged. The network wake mode keeps
        // the CPU and Wi-Fi awake while a stream plays.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        this.exoPlayer = player
        player.addListener(playerListener)
        // If the handoff were null, no host controls would exist, and onPlayerCommandRequest would
        // answer catalog-time commands with RESULT_ERROR_UNKNOWN.
        automotiveHostControls = automotiveCatalogHandoff?.let {
            MfahAutomotiveHostControls(player, it)
        }

        // Tapping the session opens RadioActivity. FLAG_IMMUTABLE keeps the intent unchangeable by
        // the host that receives it.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, RadioActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // LibraryCallback is an inner class so it can reach this service's players, helpers and
        // paging.
        mediaSession = MediaLibrarySession.Builder(this, player, LibraryCallback())
            .setSessionActivity(sessionActivity)
            .setId(SESSION_ID)
            .build()
    }

    /**
     * Every controller gets the same session; it is null outside the onCreate to onDestroy span.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    // ── Media item construction ─────────────────────────────────────────────

    /**
     * Build a playable stream MediaItem for the station with [stationId].
     *
     * The station's image URL is used as artwork; the branding logo is used when the
     * station has no usable image URL.
     */
    private fun rebuildRadioItem(stationId: String): MediaItem? {
        // Unknown ids give null, and onAddMediaItems then drops the request instead of adding an
        // unplayable item.
        val station = RadioRepository.stations.firstOrNull { it.id == stationId } ?: return null
        val metadata = MediaMetadata.Builder()
            .setTitle(station.name)
            .setSubtitle(station.subtitle)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .apply {
                // A blank URL counts as missing: "  " trims to empty, becomes null, and the
                // branding logo is used.
                val artwork = station.artworkUrl?.trim()?.takeIf { it.isNotEmpty() }
                if (artwork != null) {
                    try {
                        setArtworkUri(Uri.parse(artwork))
                    } catch (_: Exception) {
                        setArtworkUri(brandingUri)
                    }
                } else {
                    setArtworkUri(brandingUri)
                }
            }
            .build()
        // The media id is the bare station id, which is what saveCurrentSongMetadata later looks
        // up in RadioRepository.
        return MediaItem.Builder()
            .setMediaId(station.id)
            .setUri(station.streamUrl)
            .setMediaMetadata(metadata)
            .build()
    }

    // ── Player listener ────────────────────────────────────────────

    private val playerListener = object : androidx.media3.common.Player.Listener {
        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            publishRadioNowPlaying()
        }

        override fun onMetadata(metadata: androidx.media3.common.Metadata) {
            // Save song metadata reported by the stream (ICY StreamTitle); the player's merged
            // metadata keeps the station item's own title instead.
            saveCurrentSongMetadata(MediaMetadata.Builder().populateFromMetadata(metadata).build())
        }

        // mediaItem is null when the playlist empties; only a real item claims authority back from
        // the catalog.
        override fun onMediaItemTransition(mediaItem: androidx.media3.common.MediaItem?, reason: Int) {
            // A station or episode set on the radio player takes over from the catalog.
            publishRadioNowPlaying(takeOver = mediaItem != null)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            publishRadioNowPlaying()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            publishRadioNowPlaying()
        }
    }

    /**
     * Player events republish the transport state under RADIO_OR_PODCAST authority, except while
     * the catalog owns playback and the radio player neither plays nor takes over.
     */
    private fun publishRadioNowPlaying(takeOver: Boolean = false) {
        val player = exoPlayer ?: return
        // Example: the catalog owns playback and the radio player is paused. A metadata or state
        // event then returns here, so the paused radio player does not overwrite the catalog's
        // published state. Once the radio player starts playing, or a new item arrives with
        // takeOver, it publishes under RADIO_OR_PODCAST.
        if (!takeOver && MfahAutomotiveNowPlaying.snapshot().authority == MfahAutomotivePlaybackAuthorityState.CATALOG &&
            !player.isPlaying
        ) {
            return
        }
        MfahAutomotiveTransportSnapshot.publish(
            MfahAutomotivePlaybackAuthorityState.RADIO_OR_PODCAST,
            player,
        )
    }

    /**
     * Runs for each timed stream metadata event. Items whose media id matches no station in
     * RadioRepository, such as ones not built by rebuildRadioItem, are ignored.
     */
    private fun saveCurrentSongMetadata(mediaMetadata: MediaMetadata) {
        val player = exoPlayer ?: return
        val mediaItem = player.currentMediaItem ?: return
        
        // Get current station ID and info
        val stationId = mediaItem.mediaId
        val station = RadioRepository.stations.find { it.id == stationId } ?: return
        
        // Extract song info from stream metadata
        val songTitle = mediaMetadata.title?.toString()?.trim().orEmpty()
        // Falls back to the repository name when the item's own title is blank.
        val stationName = mediaItem.mediaMetadata.title?.toString()?.trim().orEmpty()
            .ifEmpty { station.name }

        // Only save if we have valid song data
        if (songTitle.isNotEmpty() && !songTitle.equals(stationName, ignoreCase = true)) {
            // An item without local configuration is saved with an empty stream URL.
            val streamUrl = mediaItem.localConfiguration?.uri?.toString().orEmpty()
            
            RadioMetadataManager.saveSongPlayed(
                stationId,
                stationName,
                streamUrl,
                songTitle,
                station.artworkUrl,
                mediaMetadata.artworkUri?.takeIf { it != brandingUri }?.toString(),
            )
        }
    }

    // ── Library callback ───────────────────────────────────────────────────

    inner class LibraryCallback : MediaLibrarySession.Callback {
        /**
         * Under any authority other than CATALOG, commands pass straight to the radio player.
         * Under CATALOG, a command the catalog controls accept returns NOT_SUPPORTED. Commands
         * they do not accept, including seeks within the current item, return SUCCESS and so still
         * reach the radio player.
         */
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            val snapshot = MfahAutomotiveNowPlaying.snapshot()
            if (snapshot.authority != MfahAutomotivePlaybackAuthorityState.CATALOG) {
                return SessionResult.RESULT_SUCCESS
            }

            // While the catalog owns playback, handled transport commands are kept from the radio player
            val controls = automotiveHostControls ?: return SessionResult.RESULT_ERROR_UNKNOWN
            val handled = when (playerCommand) {
                Player.COMMAND_PLAY_PAUSE -> {
                    // The toggle follows the catalog's own published isPlaying, not the radio
                    // player's, because the catalog is what is playing here.
                    if (MfahAutomotiveNowPlaying.snapshot().isPlaying) controls.pause() else controls.play()
                }
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM -> false
                Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> controls.previous()
                Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> controls.next()
                else -> false
            }

            return if (handled) {
                SessionResult.RESULT_ERROR_NOT_SUPPORTED
            } else {
                SessionResult.RESULT_SUCCESS
            }
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: MediaLibraryService.LibraryParams?,
        ): com.google.common.util.concurrent.ListenableFuture<LibraryResult<MediaItem>> {
            return Futures.immediateFuture(
                LibraryResult.ofItem(automotiveHost.root(), params),
            )
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?,
        ): com.google.common.util.concurrent.ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Unknown parent ids are rejected at once, without launching a coroutine.
            if (!isAutomotiveBrowseParent(parentId)) {
                return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            }

            val result = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            // The future is returned at once and completed on the IO coroutine. A cancelled
            // coroutine cancels the future instead of leaving the host waiting; any other failure
            // becomes ERROR_UNKNOWN.
            serviceScope.launch {
                try {
                    val children = automotiveHost.children(parentId)
                    val requestedChildren = pageItems(children, page, pageSize)
                    result.set(LibraryResult.ofItemList(ImmutableList.copyOf(requestedChildren), params))
                } catch (_: kotlinx.coroutines.CancellationException) {
                    result.cancel(false)
                } catch (_: Exception) {
                    result.set(LibraryResult.ofError(SessionError.ERROR_UNKNOWN))
                }
            }
            return result
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: MediaLibraryService.LibraryParams?,
        ): com.google.common.util.concurrent.ListenableFuture<LibraryResult<Void>> {
            // Blank queries are rejected. The same trimmed text is used for the search and for the
            // notification, so the follow-up onGetSearchResult trims to the same query.
            val normalized = query.trim()
            if (normalized.isEmpty()) {
                return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE, params))
            }

            val result = SettableFuture.create<LibraryResult<Void>>()
            serviceScope.launch {
                try {
                    val results = automotiveSearch.search(normalized)
                    // Only the count is sent here. The host then calls onGetSearchResult, which
                    // runs the search again rather than reusing these results.
                    session.notifySearchResultChanged(browser, normalized, results.size, params)
                    result.set(LibraryResult.ofVoid(params))
                } catch (_: kotlinx.coroutines.CancellationException) {
                    result.cancel(false)
                } catch (_: Exception) {
                    result.set(LibraryResult.ofError(SessionError.ERROR_UNKNOWN, params))
                }
            }
            return result
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?,
        ): com.google.common.util.concurrent.ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val normalized = query.trim()
            if (normalized.isEmpty()) {
                return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE, params))
            }

            val result = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
            serviceScope.launch {
                try {
                    val results = automotiveSearch.search(normalized)
                    // Paging is applied to the fresh result list with the same rules as
                    // onGetChildren.
                    val requestedResults = pageItems(results, page, pageSize)
                    result.set(LibraryResult.ofItemList(ImmutableList.copyOf(requestedResults), params))
                } catch (_: kotlinx.coroutines.CancellationException) {
                    result.cancel(false)
                } catch (_: Exception) {
                    result.set(LibraryResult.ofError(SessionError.ERROR_UNKNOWN, params))
                }
            }
            return result
        }

        /**
         * Returns only radio and podcast items to be queued on this player. A catalog request
         * starts the catalog player and adds nothing, so a catalog-only request resolves to an
         * empty list. Items the router cannot route are skipped. Any exception discards everything
         * resolved so far and returns an empty list.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): com.google.common.util.concurrent.ListenableFuture<MutableList<MediaItem>> {
            if (mediaItems.isEmpty()) {
                return Futures.immediateFuture(mutableListOf())
            }

            val result = SettableFuture.create<MutableList<MediaItem>>()
            // On the main thread, because both players below may only be used there.
            serviceScope.launch(Dispatchers.Main) {
                val resolved = mutableListOf<MediaItem>()
                try {
                    mediaItems.forEach { requested ->
                        val route = automotivePlayableRouter.route(requested) ?: return@forEach
                        when (route.authority) {
                            // Each radio or podcast item pauses the catalog first, and each
                            // catalog item pauses the radio player, so the two never play
                            // together.
                            MfahAutomotivePlaybackAuthority.RADIO -> {
                                automotiveCatalogHandoff?.pause()
                                // Example: "mfah:auto:station:abc" becomes station id "abc". An id
                                // without that prefix is passed through unchanged and resolves
                                // only if it matches a station.
                                rebuildRadioItem(route.mediaId.removePrefix("mfah:auto:station:"))?.let(resolved::add)
                            }
                            MfahAutomotivePlaybackAuthority.PODCAST -> {
                                automotiveCatalogHandoff?.pause()
                                automotivePodcastResolver.resolve(requested)?.let(resolved::add)
                            }
                            MfahAutomotivePlaybackAuthority.CATALOG -> {
                                exoPlayer?.pause()
                                automotiveCatalogHandoff?.play(route.mediaId)
                            }
                        }
                    }
                    result.set(resolved)
                } catch (_: kotlinx.coroutines.CancellationException) {
                    result.cancel(false)
                } catch (_: Exception) {
                    result.set(mutableListOf())
                }
            }
            return result
        }
    }

    /**
     * Only these parent ids are browsable; any other id, including a playable item id, gets
     * ERROR_BAD_VALUE from onGetChildren.
     */
    private fun isAutomotiveBrowseParent(parentId: String): Boolean {
        return parentId == "mfah:auto:root" ||
            parentId == "mfah:auto:home" ||
            parentId == "mfah:auto:radio" ||
            parentId == "mfah:auto:music" ||
            parentId == "mfah:auto:podcasts" ||
            parentId == "mfah:auto:library" ||
            parentId == "mfah:auto:search"
    }

    /**
     * Example: with 10 items, page 1 and size 4, the start is 4 and the end is 8, giving items 4
     * to 7. Page 3 starts at 12, which is capped to 10 and gives an empty list. A negative page
     * counts as 0 and a size of 0 counts as 1. The product is taken as Long so a huge page cannot
     * overflow Int. The result is a subList view over items.
     */
    private fun pageItems(items: List<MediaItem>, page: Int, pageSize: Int): List<MediaItem> {
        val safePage = page.coerceAtLeast(0)
        val safePageSize = pageSize.coerceAtLeast(1)
        val startIndex = (safePage.toLong() * safePageSize).coerceAtMost(items.size.toLong()).toInt()
        val endIndex = (startIndex + safePageSize).coerceAtMost(items.size)
        return if (startIndex < endIndex) items.subList(startIndex, endIndex) else emptyList()
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────

    override fun onDestroy() {
        // Cancelling first stops pending browse, search and add work before the catalog handoff
        // and players it touches are released.
        serviceScope.cancel()
        automotiveHostControls = null
        automotiveCatalogHandoff?.release()
        automotiveCatalogHandoff = null

        // Removed before release, so player events raised while tearing down do not reach
        // publishRadioNowPlaying or saveCurrentSongMetadata while exoPlayer is still set.
        exoPlayer?.removeListener(playerListener)

        mediaSession?.release()
        mediaSession = null

        exoPlayer?.release()
        exoPlayer = null

        super.onDestroy()
    }
}
