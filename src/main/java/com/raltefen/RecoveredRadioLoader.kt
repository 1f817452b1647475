/*
 * Resolves a station into a playable item and opens playback with it. A missing station, or any
 * error other than cancellation, is shown as a status message instead.
 */
package com.raltefen

import java.util.concurrent.CancellationException

class RecoveredRadioLoader(private val station: RadioStation, private val activity: SearchActivity) {
    suspend fun run() {
        try {
            val resolved = MFAHMediaLibrary().resolve("radio:${station.id}") ?: throw IllegalStateException("Station unavailable")
            CatalogPlaybackActivity.openItems(activity, listOf(resolved))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.addStatus("Radio failed: ${e.message}")
        }
    }
}
