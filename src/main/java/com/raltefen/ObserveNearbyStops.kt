/*
 * Collects the view model's nearbyStops flow, handing each list to a NearbyStopsCollector.
 */
package com.raltefen

internal suspend fun NavigatorActivity.observeNearbyStops(): Unit = viewModel.nearbyStops.collect(NearbyStopsCollector(this))
