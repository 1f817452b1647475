/*
 * Runs one debounced search: it waits 450 ms, asks the catalog store to search, then redraws the
 * activity's catalog, podcast and other result lists before querying Firestore collections for the
 * current filter. The generation number ties the run to one search. Once the activity's generation
 * has moved on, the loading placeholder is left in place and Firestore is not queried.
 */
package com.raltefen

import android.view.View
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class PerformSearchAction(private val query: String, private val activity: SearchActivity, private val generation: Int) {
    suspend fun run() {
        delay(450L)
        try {
            CatalogStore.search(query)
            activity.catalogSections = CatalogStore.state.value.resolvedSections()
            activity.catalogLoaded = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            activity.addStatus("Search API failed: ${e.message}")
        }
        if (generation == activity.searchGeneration) {
            val placeholder = activity.resultsContainer.findViewWithTag<View>("MFAH_SEARCH_LOADING")
            if (placeholder != null) {
                activity.resultsContainer.removeView(placeholder)
            }
        }
        activity.aiRecommendationText = null
        activity.updateAiView()
        activity.renderCatalogResults(query, generation)
        activity.renderPodcastResults(query, generation)
        activity.renderRecoveredResults(query)
        if (generation != activity.searchGeneration) {
            return
        }
        // Any filter value other than these four queries no Firestore collection.
        when (activity.currentFilter) {
            "ALL" -> {
                activity.searchFirestore("playlists", query, generation)
                activity.searchFirestore("users", query, generation)
                activity.searchFirestore("rooms", query, generation)
            }
            "ROOMS" -> activity.searchFirestore("rooms", query, generation)
            "USERS" -> activity.searchFirestore("users", query, generation)
            "PLAYLISTS" -> activity.searchFirestore("playlists", query, generation)
        }
    }
}
