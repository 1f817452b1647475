package com.raltefen.automotive

import androidx.media3.common.MediaItem

class MfahAutomotivePlayableRouter {

    fun route(item: MediaItem): MfahAutomotivePlaybackRoute? {
        val mediaId = item.mediaId.trim()
        if (mediaId.isEmpty()) return null

        // A car track id routes to the catalog by its number first. Radio and podcast differ only
        // by albumTitle, so any other item with a URI becomes one of them. Car station and episode
        // ids route by their prefix too, as a controller sends items back without their URI.
        // Catalog applies otherwise only to items without a URI.
        return when {
            mediaId.startsWith("mfah:auto:track:") -> MfahAutomotivePlaybackRouter.catalog(mediaId.removePrefix("mfah:auto:track:").toIntOrNull())
            isRadioItem(item) || mediaId.startsWith("mfah:auto:station:") -> MfahAutomotivePlaybackRouter.radio(mediaId)
            isPodcastItem(item) || mediaId.startsWith("mfah:auto:podcast:") -> MfahAutomotivePlaybackRouter.podcast(mediaId)
            isCatalogRequest(item) -> MfahAutomotivePlaybackRouter.catalog(mediaId.toIntOrNull())
            else -> null
        }
    }

    private fun isRadioItem(item: MediaItem): Boolean {
        val hasUri = item.localConfiguration?.uri != null
        val hasRadioBrowseMetadata = item.mediaMetadata.albumTitle == null
        return hasUri && hasRadioBrowseMetadata
    }

    private fun isPodcastItem(item: MediaItem): Boolean {
        val hasUri = item.localConfiguration?.uri != null
        val hasPodcastMetadata = item.mediaMetadata.albumTitle != null
        return hasUri && hasPodcastMetadata
    }

    private fun isCatalogRequest(item: MediaItem): Boolean {
        val hasPlayableUri = item.localConfiguration?.uri != null
        if (hasPlayableUri) return false

        // Only positive integers count, so " 42 " is a catalog request but "0", "-3" and "abc" are
        // not.
        val trackId = item.mediaId.trim().toIntOrNull()
        return trackId != null && trackId > 0
    }

    /**
     * Only the exact value "PAID" blocks auto-play. Lowercase "paid" still allows it.
     */
    fun mayAutoPlayPodcast(accessType: String): Boolean {
        return accessType != "PAID"
    }
}
