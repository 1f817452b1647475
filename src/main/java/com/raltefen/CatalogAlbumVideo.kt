/*
 * Loads the full album behind a preview and opens its video playback.
 */
package com.raltefen

import java.util.concurrent.CancellationException

internal suspend fun CatalogActivity.playAlbumVideo(preview: MfaAlbum) {
    try {
        val album = repository.getAlbum(preview.id!!)
        CatalogPlaybackActivity.openAlbumVideo(this, album)
    } catch (caught: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as a failed request.
        throw caught
    } catch (caught: Exception) {
        status.text = "Album video request failed: ${caught.message}"
    }
}
