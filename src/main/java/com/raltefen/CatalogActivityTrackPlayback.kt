/*
 * Opens the playback screen for a track, using the full album record as the queue when an album
 * can be found. The album is fetched, cached in details, and the matching track is taken from it;
 * without an album id the given track and queue are used. Failures are shown in status.
 */
package com.raltefen

import java.util.concurrent.CancellationException

internal suspend fun CatalogActivity.openTrackPlayback(
    track: MfaTrack,
    queue: List<MfaTrack>
) {
    try {
        // Falls back to the first album whose track list holds a track with the same id.
        val albumId = track.albumId ?: albums().firstOrNull { album ->
            album.tracks.orEmpty().any { item -> item.id == track.id }
        }?.id
        if (albumId == null) {
            CatalogPlaybackActivity.open(this, track, queue)
            return
        }
        status.text = "Loading original playback record…"
        val loaded = repository.getAlbum(albumId)
        details[albumId] = loaded
        val original = CatalogProjection.albumTracks(loaded)
        // A fetched album missing the track throws here, and the catch below shows the message in
        // status.
        val exact = original.firstOrNull { item -> item.id == track.id }
            ?: error("Original track ${track.id} was not returned by album $albumId")
        CatalogPlaybackActivity.open(this, exact, original)
        status.text = summary()
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failed request.
        throw error
    } catch (error: Exception) {
        status.text = "Playback record request failed: ${error.message}"
    }
}
