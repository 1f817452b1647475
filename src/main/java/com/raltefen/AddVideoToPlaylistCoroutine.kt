/*
 * Adds one picked record to the activity's playlist and then reloads the activity's items.
 * Cancellation propagates, and any other failure becomes a long toast.
 */
package com.raltefen

import android.widget.Toast

import java.util.concurrent.CancellationException

/** Adds the picked record to the open playlist and reloads its items. */
internal class AddVideoToPlaylistCoroutine(
    private val activity: PlaylistDetailActivity,
    private val records: List<PlaylistItem>,
    private val index: Int,
) {
    suspend fun run() {
        try {
            val repository = SavedPlaylistRepository()
            // An out-of-range index throws here and is shown in the same toast.
            repository.add(activity.playlistId, records[index])
            activity.loadItems()
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            Toast.makeText(activity, "Add failed: " + error.message, Toast.LENGTH_LONG).show()
        }
    }
}
