/*
 * Converts automotive media nodes into Media3 MediaItems and builds station, track and
 * podcast-episode nodes with namespaced ids. Every factory goes through toMediaItem, so the host
 * only receives what that method copies. Root and primary-destination items come from
 * MfahAutomotiveMediaTree and are converted the same way.
 */
package com.raltefen.automotive

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

object MfahAutomotiveMedia3Bridge {
    /**
     * Only the id, title, subtitle, browsable and playable flags and the URI reach the MediaItem;
     * an episode also carries its podcast title as album title, which routes it as a podcast.
     * The node's artwork is not copied.
     */
    fun toMediaItem(node: MfahAutomotiveMediaNode): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(node.title)
            .setSubtitle(node.subtitle)
            .setAlbumTitle(node.subtitle.orEmpty().takeIf { node.kind == MfahAutomotiveMediaKind.EPISODE })
            .setIsBrowsable(node.browsable)
            .setIsPlayable(node.playable)
            .build()

        val builder = MediaItem.Builder()
            .setMediaId(node.id)
            .setMediaMetadata(metadata)

        // The URI is set only when the trimmed value is non-empty, so "  " leaves the item without
        // a URI; the trimmed form is what gets stored.
        node.mediaUri
            ?.trim()
            ?.takeIf { source -> source.isNotEmpty() }
            ?.let { source -> builder.setUri(source) }

        return builder.build()
    }

    fun rootItem(): MediaItem = toMediaItem(MfahAutomotiveMediaTree.root())

    fun primaryDestinationItems(): List<MediaItem> {
        return MfahAutomotiveMediaTree.primaryDestinations().map { node -> toMediaItem(node) }
    }

    /**
     * Prefixes the id, so id 42 becomes mfah:auto:station:42.
     */
    fun station(
        id: String,
        title: String,
        subtitle: String? = null,
        streamUrl: String,
        artworkUri: String? = null
    ): MediaItem {
        return toMediaItem(
            MfahAutomotiveMediaNode(
                id = "mfah:auto:station:$id",
                title = title,
                subtitle = subtitle,
                kind = MfahAutomotiveMediaKind.STATION,
                playable = true,
                artworkUri = artworkUri,
                mediaUri = streamUrl
            )
        )
    }

    /**
     * The artist becomes the subtitle, and the id becomes mfah:auto:track:<id>.
     */
    fun track(
        id: String,
        title: String,
        artist: String? = null,
        mediaUrl: String,
        artworkUri: String? = null
    ): MediaItem {
        return toMediaItem(
            MfahAutomotiveMediaNode(
                id = "mfah:auto:track:$id",
                title = title,
                subtitle = artist,
                kind = MfahAutomotiveMediaKind.TRACK,
                playable = true,
                artworkUri = artworkUri,
                mediaUri = mediaUrl
            )
        )
    }

    /**
     * Podcast p1 with episode e7 gets the id mfah:auto:podcast:p1:episode:e7, and the podcast
     * title becomes the subtitle.
     */
    fun podcastEpisode(
        podcastId: String,
        episodeId: String,
        title: String,
        podcastTitle: String? = null,
        mediaUrl: String,
        artworkUri: String? = null
    ): MediaItem {
        return toMediaItem(
            MfahAutomotiveMediaNode(
                id = "mfah:auto:podcast:$podcastId:episode:$episodeId",
                title = title,
                subtitle = podcastTitle,
                kind = MfahAutomotiveMediaKind.EPISODE,
                playable = true,
                artworkUri = artworkUri,
                mediaUri = mediaUrl
            )
        )
    }
}
