/*
 * Builds Media3 MediaItem lists of radio stations, podcast episodes and catalog tracks for an
 * automotive media browser. Catalog data always comes through dashboard(), which prefers sections
 * already resolved in CatalogStore. catalogTracks() flattens those sections, and each browse
 * method filters them through MfahAutomotiveMediaClassifier before building playable leaf items.
 */
package com.raltefen.automotive

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.raltefen.CatalogRepository
import com.raltefen.CatalogStore
import com.raltefen.MfaDashboardData
import com.raltefen.MfaTrack
import com.raltefen.Podcast
import com.raltefen.PodcastRepository
import com.raltefen.RadioRepository

class MfahAutomotiveRepositoryBridge(
    private val catalogRepository: CatalogRepository = CatalogRepository(),
    private val podcastRepository: PodcastRepository = PodcastRepository(),
) {
    fun radioItems(): List<MediaItem> = RadioRepository.stations.map { station ->
        MfahAutomotiveMedia3Bridge.station(
            id = station.id,
            title = station.name,
            subtitle = station.subtitle,
            streamUrl = station.streamUrl,
            artworkUri = station.artworkUrl,
        )
    }

    /**
     * An episode is kept only if it is published and has a non-blank media URL. A blank episode
     * artwork URL falls back to the podcast's artwork.
     */
    suspend fun podcastEpisodeItems(): List<MediaItem> = publishedPodcasts().flatMap { podcast ->
        podcast.episodes
            .filter { it.isPublished && it.mediaUrl.isNotBlank() }
            .map { episode ->
                MfahAutomotiveMedia3Bridge.podcastEpisode(
                    podcastId = podcast.id,
                    episodeId = episode.id,
                    title = episode.title,
                    podcastTitle = podcast.title,
                    mediaUrl = episode.mediaUrl,
                    artworkUri = episode.artworkUrl.takeIf { it.isNotBlank() } ?: podcast.artworkUrl,
                )
            }
    }

    /**
     * Within each section, order is tracks, videos, album tracks, playlist tracks, then artist
     * tracks and artist album tracks. distinctBy keeps the first track with a given id, so a track
     * found in both a section's list and an album appears once, at its earlier position.
     */
    suspend fun catalogTracks(): List<MfaTrack> = dashboard()
        .flatMap { section ->
            section.tracks.orEmpty() +
                section.videos.orEmpty() +
                section.albums.orEmpty().flatMap { it.tracks.orEmpty() } +
                section.playlists.orEmpty().flatMap { it.tracks.orEmpty() } +
                section.artists.orEmpty().flatMap { artist ->
                    artist.tracks.orEmpty() + artist.albums.orEmpty().flatMap { it.tracks.orEmpty() }
                }
        }
        .distinctBy { it.id }

    /**
     * Each browse method calls catalogTracks() again, so it reads the dashboard again on every
     * call.
     */
    suspend fun catalogBrowseItems(): List<MediaItem> = MfahAutomotiveMediaClassifier.driverAudioTracks(catalogTracks())
        .map { track -> track.toBrowsePlayableItem() }

    suspend fun parkedVideoBrowseItems(supportsVideoWhileParked: Boolean): List<MediaItem> =
        MfahAutomotiveMediaClassifier.parkedVideoTracks(catalogTracks(), supportsVideoWhileParked)
            .map { track -> track.toBrowsePlayableItem() }

    suspend fun rearEntertainmentBrowseItems(supportsRearEntertainment: Boolean): List<MediaItem> =
        MfahAutomotiveMediaClassifier.rearEntertainmentTracks(catalogTracks(), supportsRearEntertainment)
            .map { track -> track.toBrowsePlayableItem() }

    suspend fun publishedPodcasts(): List<Podcast> = podcastRepository.getPodcasts()

    suspend fun dashboard(): List<MfaDashboardData> {
        val cached = CatalogStore.state.value.resolvedSections()
        // A non-empty cache returns without touching the repository. An empty one falls through to
        // a direct fetch, whose result is returned instead of the store's state.
        if (cached.isNotEmpty()) return cached
        CatalogStore.ensureStarted()
        return catalogRepository.getDashboard()
    }

    /**
     * Items are playable but not browsable, and their media id is the track id as a string.
     */
    private fun MfaTrack.toBrowsePlayableItem(): MediaItem {
        return MediaItem.Builder()
            .setMediaId(id.toString())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .build(),
            )
            .build()
    }
}
