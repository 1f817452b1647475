/*
 * Collects the view model's transitAgencies flow, handing each payload to a
 * TransitAgenciesCollector.
 */
package com.raltefen

internal suspend fun NavigatorActivity.observeTransitAgencies(): Unit =
    viewModel.transitAgencies.collect(TransitAgenciesCollector(this))
