/*
 * Stores full albums for the missing entries in the shared details map, then redraws the artist
 * view if it is open and updates the status summary.
 */
package com.raltefen

import java.util.concurrent.CancellationException

internal suspend fun CatalogActivity.loadArtistBiography(artist: MfaArtist, missing: List<MfaAlbum>) {
    try {
        // Albums are fetched one at a time, so a failure keeps the albums already stored.
        missing.forEach { album ->
            details[album.id!!] = repository.getAlbum(album.id)
        }
        if (detailOpen) showArtist(artist)
        status.text = summary()
    } catch (caught: CancellationException) {
        throw caught
    } catch (caught: Exception) {
        status.text = "Artist biography request failed: ${caught.message}"
    }
}
