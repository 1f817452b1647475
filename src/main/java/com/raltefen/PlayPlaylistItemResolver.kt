/*
 * Resolves the tapped item, then each loaded playlist item, into media items through one
 * repository. It lists the items that fail in a dialog and opens playback at the tapped item.
 * Errors other than cancellation show a toast, but only while the activity is alive. The finally
 * block re-enables the row and clears the activity's resolving marker if that marker still names
 * this item.
 */
package com.raltefen

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.Toast

import androidx.media3.common.MediaItem

import java.util.concurrent.CancellationException

/** Resolves the tapped item and the rest of the playlist, then opens playback at the tapped item. */
internal class PlayPlaylistItemResolver(
    private val item: PlaylistItem,
    private val activity: PlaylistDetailActivity,
    private val row: LinearLayout,
) {
    suspend fun run() {
        try {
            val repository = SavedPlaylistRepository()
            // If this throws, no other item is resolved and the outer handler reports the error.
            val activeMedia: MediaItem = repository.resolve(item)
            val failures = ArrayList<String>()
            // Items that fail to resolve are skipped and reported together.
            val playableMedia = activity.loadedPlaylistItems.mapNotNull { listedRecord ->
                try {
                    repository.resolve(listedRecord)
                } catch (e: CancellationException) {
                    throw e
                } catch (error: Exception) {
                    failures.add(listedRecord.title + ": " + error.message)
                    null
                }
            }

            if (failures.isNotEmpty()) {
                AlertDialog.Builder(activity)
                    .setTitle("Unavailable playlist items")
                    .setMessage(failures.joinToString("\n"))
                    .setPositiveButton("OK", null)
                    .show()
            }

            // When no loaded item resolved, the queue holds only the tapped item.
            val queue = if (playableMedia.isEmpty()) listOf(activeMedia) else playableMedia
            // If no queue entry shares its mediaId, indexOfFirst returns -1, which is coerced to
            // 0.
            val startIndex = queue.indexOfFirst { it.mediaId == activeMedia.mediaId }.coerceAtLeast(0)
            CatalogPlaybackActivity.openItems(activity, queue, startIndex)
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                Toast.makeText(activity, activity.playbackErrorMessage(error), Toast.LENGTH_LONG).show()
            }
        } finally {
            // A different id stored in the marker is left untouched.
            if (activity.resolvingItemId == item.itemId) {
                activity.resolvingItemId = null
            }
            row.isEnabled = true
        }
    }
}
