package com.raltefen

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

// The dashboard-merging refresh (restores the disk cache, merges sections by title, expands each with its category): part of CatalogStore.
internal suspend fun CatalogStore.refreshDashboard() {
    run {
        restoreCache()
        mutable.update { it.copy(details = emptyMap(), running = true, phase = "Loading dashboard", attempted = 0) }
        try {
            val sections = repository.getDashboard()
            // Merge fresh sections with albums already known under the same title; keep sections not returned this time.
            mutable.update { state ->
                val merged = sections.map { incoming ->
                    val prior = state.sections.filter { it.title == incoming.title }
                    // Incoming albums come first, so incoming [a, b] plus prior [b, c] gives [a,
                    // b, c]. Albums with a null id collapse to the first one.
                    incoming.copy(albums = ((incoming.albums.orEmpty()) + prior.flatMap { it.albums.orEmpty() }).distinctBy { it.id })
                }
                val others = state.sections.filter { old -> sections.none { it.title == old.title } }
                state.copy(sections = merged + others)
            }
            hydrate(sections.flatMap { it.albums.orEmpty() }.mapNotNull { it.id }.distinct())
            // Expand every non-empty, titled section with its full category listing.
            sections.filter { !it.albums.isNullOrEmpty() && !it.title.isNullOrBlank() }.forEach { source ->
                mutable.update { it.copy(phase = "Loading ${source.title}") }
                try {
                    val exhausted = repository.getCategory(source.title!!).flatMap { it.albums.orEmpty() }
                    mutable.update { state ->
                        state.copy(sections = state.sections.map { current ->
                            if (current.title == source.title) current.copy(albums = ((current.albums.orEmpty()) + exhausted).distinctBy { it.id }) else current
                        })
                    }
                } catch (error: CancellationException) {
                    // Rethrown before the generic catch so coroutine cancellation stops the
                    // refresh instead of being logged as a category failure.
                    throw error
                } catch (error: Exception) {
                    // A failing category is only logged; the remaining sections still expand.
                    failure("showmore category=${source.title}", error)
                }
            }
            // Runs again because category expansion can add album ids that the first hydrate call
            // never saw.
            hydrate(mutable.value.albums().mapNotNull { it.id })
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failure("app_dashboard", error)
        } finally {
            // This runs after success, failure or cancellation, so loading is always cleared and
            // partial results are persisted.
            mutable.update { it.copy(running = false, phase = "Available records loaded; full eligible backend count unverified") }
            persistCache()
        }
    }
}
