/*
 * Fetches a batch of albums concurrently, one async per id, and returns the results in input
 * order.
 */
package com.raltefen

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.fetchBatch(batch: List<Int>): List<Triple<Int, MfaAlbum?, Exception?>> {
    return batch.map { id ->
        async {
            try {
                Triple(id, CatalogStore.repository.getAlbum(id), null)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the scope can stop; other exceptions become per-id
                // failures instead of aborting the batch.
                throw e
            } catch (e: Exception) {
                Triple(id, null, e)
            }
        }
    }.awaitAll()
}
