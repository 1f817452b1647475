/*
 * Fetches details for each listed album not yet cached, at most four requests at once, recording
 * results or error messages and refreshing the status line as each request finishes.
 */
package com.raltefen

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

private suspend fun CatalogActivity.hydrate(albums: List<MfaAlbum>) = coroutineScope {
    val semaphore = Semaphore(4)
    // Null ids are dropped and duplicates collapse, so each album is fetched once.
    val candidates = albums.mapNotNull { it.id }.distinct().filterNot { details.containsKey(it) }
    var completed = 0
    candidates.map { albumId ->
        async {
            semaphore.withPermit {
                try {
                    details[albumId] = repository.getAlbum(albumId)
                    failures.remove(albumId)
                } catch (error: CancellationException) {
                    // Rethrown so cancellation is never recorded as a failure.
                    throw error
                } catch (error: Exception) {
                    failures[albumId] = error.message.orEmpty()
                }
                completed++
                status.text =
                    "Loading album details $completed/${candidates.size} — ${tracks().size} media items"
                // With 20 candidates, render runs after completions 8, 16 and 20, and only while
                // no detail view is open.
                if (!detailOpen && (completed % 8 == 0 || completed == candidates.size)) render()
            }
        }
    }.awaitAll()
}
