/*
 * Builds Media3 MediaItem objects for catalog tracks and podcast episodes. Each media id is made
 * of a type prefix and ids, and each item gets title, artist, album, artwork and media type
 * metadata. A track can be built without a playback URI for browse listings. An episode must pass
 * the publication, access and id checks before any item is built; a failed check throws
 * IllegalArgumentException.
 */
package com.raltefen

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

object SharedMediaItems {
    fun track(t: MfaTrack, browseOnly: Boolean = false): MediaItem = MediaItem.Builder()
        .setMediaId("track:${t.albumId ?: 0}:${t.id}")
        .setMediaMetadata(MediaMetadata.Builder().setTitle(t.title)
            .setArtist(t.artist.orEmpty().joinToString { it.name ?: "" }).setAlbumTitle(t.albumName)
            .setArtworkUri(MFAHArtwork.track(t)?.let(Uri::parse))
            .setIsBrowsable(false).setIsPlayable(true)
            .setMediaType(if (CatalogProjection.isVideo(t)) MediaMetadata.MEDIA_TYPE_VIDEO else MediaMetadata.MEDIA_TYPE_MUSIC)
            .build()).apply {
                // When browseOnly is true no URI is set, so the item carries metadata only.
                if (!browseOnly) setUri(MFAHVideoSourceResolver.resolve(t))
            }.build()

    fun episode(podcast: Podcast, episode: Episode): MediaItem {
        // The checks run in order, so the first one that fails decides the exception message.
        require(podcast.status == "PUBLISHED" && episode.isPublished) { "Episode is not published" }
        // The podcast may have any access type except PAID, but the episode must be exactly FREE.
        require(podcast.accessType != "PAID" && episode.accessType == "FREE") {
            "ACCESS_DENIED: podcast subscription entitlement required" }
        require(podcast.id.isNotBlank() && episode.id.isNotBlank()) {
            "Original podcast/episode ID missing" }
        return MediaItem.Builder()
            .setMediaId("podcast:${podcast.id}:${episode.id}")
            .setUri(MFAHVideoSourceResolver.requireDirectSource(episode.mediaUrl))
            .setMediaMetadata(MediaMetadata.Builder().setTitle(episode.title)
                .setArtist(podcast.host).setAlbumTitle(podcast.title)
                .setArtworkUri((episode.artworkUrl.ifBlank { podcast.artworkUrl }).takeIf { it.isNotBlank() }?.let(Uri::parse))
                .setIsPlayable(true).setIsBrowsable(false)
                .setMediaType(if (episode.mediaType.equals("VIDEO", true)) MediaMetadata.MEDIA_TYPE_VIDEO else MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                .build()).build()
    }
}
