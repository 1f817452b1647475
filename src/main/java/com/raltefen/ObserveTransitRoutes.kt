/*
 * Collects the view model's transitRoutes flow, handing each value to a TransitRoutesCollector.
 */
package com.raltefen

internal suspend fun NavigatorActivity.observeTransitRoutes(): Unit = viewModel.transitRoutes.collect(TransitRoutesCollector(this))
