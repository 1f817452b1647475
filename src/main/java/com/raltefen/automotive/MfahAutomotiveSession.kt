/*
 * Wraps MfahAutomotiveMedia3Bridge to give the root item, the child lists for known parent ids,
 * and builders for station, track and podcast episode items. Each builder passes its arguments
 * through unchanged.
 */
package com.raltefen.automotive

import androidx.media3.common.MediaItem

class MfahAutomotiveSession {
    fun root(): MediaItem = MfahAutomotiveMedia3Bridge.rootItem()

    /**
     * The root id and the home id both return the same primary destination items. Any other parent
     * id gives an empty list.
     */
    fun browse(parentId: String): List<MediaItem> {
        return when (parentId) {
            "mfah:auto:root",
            "mfah:auto:home" -> MfahAutomotiveMedia3Bridge.primaryDestinationItems()
            else -> emptyList()
        }
    }

    fun stationItem(
        id: String,
        title: String,
        subtitle: String? = null,
        streamUrl: String,
        artworkUri: String? = null
    ): MediaItem {
        return MfahAutomotiveMedia3Bridge.station(id, title, subtitle, streamUrl, artworkUri)
    }

    fun trackItem(
        id: String,
        title: String,
        artist: String? = null,
        mediaUrl: String,
        artworkUri: String? = null
    ): MediaItem {
        return MfahAutomotiveMedia3Bridge.track(id, title, artist, mediaUrl, artworkUri)
    }

    fun podcastEpisodeItem(
        podcastId: String,
        episodeId: String,
        title: String,
        podcastTitle: String? = null,
        mediaUrl: String,
        artworkUri: String? = null
    ): MediaItem {
        return MfahAutomotiveMedia3Bridge.podcastEpisode(podcastId, episodeId, title, podcastTitle, mediaUrl, artworkUri)
    }
}
