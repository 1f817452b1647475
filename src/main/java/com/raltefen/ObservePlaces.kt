/*
 * Collects the view model's places flow, handing each list to a PlacesCollector.
 */
package com.raltefen

internal suspend fun NavigatorActivity.observePlaces(): Unit = viewModel.places.collect(PlacesCollector(this))
