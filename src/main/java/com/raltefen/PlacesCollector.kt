/*
 * Submits each emitted place list to the place adapter, except in transit mode, when that list is
 * dropped.
 */
package com.raltefen

import kotlinx.coroutines.flow.FlowCollector

internal class PlacesCollector(private val activity: NavigatorActivity) : FlowCollector<List<NavigatorPlace>> {
    override suspend fun emit(places: List<NavigatorPlace>) {
        if (activity.currentMode != "transit") {
            activity.placeAdapter.submitList(places)
        }
    }
}
