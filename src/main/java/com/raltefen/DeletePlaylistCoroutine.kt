/*
 * Deletes the activity's playlist through a new repository and finishes the activity only if the
 * delete succeeds. Cancellation propagates, and other errors show a long toast.
 */
package com.raltefen

import android.widget.Toast

import java.util.concurrent.CancellationException

/** Deletes the open playlist and closes the screen. */
internal class DeletePlaylistCoroutine(
    private val activity: PlaylistDetailActivity,
) {
    suspend fun run() {
        try {
            SavedPlaylistRepository().delete(activity.playlistId)
            activity.finish()
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            Toast.makeText(activity, "Delete failed: " + error.message, Toast.LENGTH_LONG).show()
        }
    }
}
