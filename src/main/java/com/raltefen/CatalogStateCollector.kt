/*
 * Copies each catalog store state into the search activity's sections, loaded flag and first
 * error, then reruns the typed search once a refresh ends. A running state only sets a pending
 * flag and returns. The first non-running state after that searches again, but only once the
 * search field exists.
 */
package com.raltefen

import kotlinx.coroutines.flow.FlowCollector

class CatalogStateCollector(private val activity: SearchActivity) : FlowCollector<CatalogStore.State> {
    private var refreshInProgress = false

    override suspend fun emit(value: CatalogStore.State) {
        activity.catalogSections = value.resolvedSections()
        activity.catalogLoaded = activity.catalogSections.isNotEmpty()
        activity.catalogLoadError = value.errors.values.firstOrNull()
        if (value.running) {
            refreshInProgress = true
            return
        }
        if (refreshInProgress) {
            // The search field may not be set up yet; the pending refresh is kept until it is.
            val searchInput = try {
                activity.searchInput
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            if (searchInput != null) {
                refreshInProgress = false
                val activeQuery = searchInput.text.toString()
                // Queries shorter than two characters after trimming, such as " a ", are not
                // searched again.
                if (activeQuery.trim().length >= 2) {
                    activity.performSearch(activeQuery)
                }
            }
        }
    }
}
