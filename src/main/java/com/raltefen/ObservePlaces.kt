package com.raltefen

/**
 * Suspends until places completes or the calling coroutine is cancelled.
 */
internal suspend fun NavigatorActivity.observePlaces() = viewModel.places.collect(PlacesCollector(this))
