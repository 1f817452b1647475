package com.raltefen.automotive

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.raltefen.PodcastRepository

/**
 * Turns a car podcast item (`mfah:auto:podcast:<podcast>:episode:<episode>`) back into the published
 * episode's stream. Unknown, unpublished and paid episodes resolve to null.
 */
class MfahAutomotivePodcastResolver(
    private val podcastRepository: PodcastRepository = PodcastRepository(),
    private val router: MfahAutomotivePlayableRouter = MfahAutomotivePlayableRouter(),
) {
    suspend fun resolve(item: MediaItem): MediaItem? {
        val ids = item.mediaId.trim().removePrefix("mfah:auto:podcast:").split(":episode:")
        if (ids.size != 2) return null
        val podcast = podcastRepository.getPodcasts().firstOrNull { it.id == ids[0] } ?: return null
        val episode = podcast.episodes.firstOrNull { it.id == ids[1] && it.isPublished && it.mediaUrl.isNotBlank() }
            ?: return null
        if (!router.mayAutoPlayPodcast(podcast.accessType) || !router.mayAutoPlayPodcast(episode.accessType)) return null
        val metadata = MediaMetadata.Builder()
            .setTitle(episode.title)
            .setSubtitle(podcast.title)
            .setAlbumTitle(podcast.title)
            .setIsBrowsable(false)
            .setIsPlayable(true)
        (episode.artworkUrl.ifBlank { podcast.artworkUrl }).takeIf { it.isNotBlank() }
            ?.let { metadata.setArtworkUri(android.net.Uri.parse(it)) }
        return MediaItem.Builder()
            .setMediaId(item.mediaId)
            .setUri(episode.mediaUrl)
            .setMediaMetadata(metadata.build())
            .build()
    }
}
