/*
 * Replaces one section's albums with the combined albums of every result the category request
 * returns, then re-renders, and clears the loading flag on any outcome.
 */
package com.raltefen

import java.util.concurrent.CancellationException

private suspend fun CatalogActivity.loadFullSection(section: MfaDashboardData) {
    try {
        status.text = "Loading all ${section.title}…"
        val fullSection =
            repository.getCategory(section.title.orEmpty())
                .flatMap { it.albums.orEmpty() }
        // Matched by identity, so only that exact section object is swapped.
        sections = sections.map { existing ->
            if (existing === section) section.copy(albums = fullSection) else existing
        }
        render()
        status.text = summary()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        status.text = "Category request failed: ${error.message}"
    } finally {
        loading = false
    }
}
