/*
 * Turns catalog records into flat track lists for display and playback. albumTracks fills each
 * track's missing album id, name and artwork from its parent album. tracks merges every dashboard
 * section's tracks, videos, album tracks, playlist tracks and artist tracks into one list.
 */
package com.raltefen

object CatalogProjection {
    /**
     * Nulls count as empty, so a track with all three fields null is not a video.
     */
    fun isVideo(track: MfaTrack): Boolean =
        listOf(track.type, track.postType, track.streamType)
            .any { value -> value.orEmpty().contains("video", ignoreCase = true) }

    fun albumTracks(album: MfaAlbum): List<MfaTrack> =
        album.tracks.orEmpty().map { item ->
            item.copy(
                albumId = item.albumId ?: album.id,
                albumName = item.albumName.orEmpty().ifBlank { album.title },
                albumImage = item.albumImage.orEmpty().ifBlank {
                    // Evaluated only when the track's own image is null or blank.
                    MFAHArtwork.album(album)
                }
            )
        }

    /**
     * Keeps the tracks whose stored source is a direct media link; provider and web pages are dropped.
     */
    fun withoutUnsupported(tracks: List<MfaTrack>, loaded: CatalogRepository.PlaylistSongs): List<MfaTrack> =
        tracks.filter { runCatching { MFAHVideoSourceResolver.requireDirectSource(it.url) }.isSuccess }

    /**
     * A section track with a non-blank bannerType is kept only if titled. Albums use the loaded
     * record from details when present. After merging, tracks with neither title nor type are
     * dropped. For two entries with the same id and url, only the first is kept.
     */
    fun tracks(
        sections: List<MfaDashboardData>,
        details: Map<Int, MfaAlbum>
    ): List<MfaTrack> = sections
        .flatMap { data ->
            data.tracks.orEmpty().filter { track ->
                track.bannerType.orEmpty().isBlank() || track.title.orEmpty().isNotBlank()
            } +
                data.videos.orEmpty() +
                data.albums.orEmpty().flatMap { album ->
                    albumTracks(details[album.id] ?: album)
                } +
                data.playlists.orEmpty().flatMap { playlist -> playlist.tracks.orEmpty() } +
                data.artists.orEmpty().flatMap { artist -> artist.tracks.orEmpty() }
        }
        .filter { track -> track.title.orEmpty().isNotBlank() || track.type.orEmpty().isNotBlank() }
        .distinctBy { track -> track.id to track.url }
}
