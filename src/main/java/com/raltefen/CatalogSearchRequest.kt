/*
 * Runs a catalog search, reloads the sections from the store's state, and redraws the list with
 * the status summary.
 */
package com.raltefen

import java.util.concurrent.CancellationException

internal suspend fun CatalogActivity.runCatalogSearch(query: String) {
    try {
        status.text = "Searching loaded catalog and MFAH API…"
        CatalogStore.search(query)
        sections = CatalogStore.state.value.resolvedSections()
        // Resets the visible item limit to 60 before the redraw.
        visibleLimit = 60
        render()
        status.text = summary()
    } catch (caught: CancellationException) {
        throw caught
    } catch (caught: Exception) {
        status.text = "Search request failed: ${caught.message}"
    }
}
