/*
 * Stores each emitted list of nearby stops on the activity, then redraws stops only in transit
 * mode, passing the trimmed search field text.
 */
package com.raltefen

import android.widget.EditText
import kotlinx.coroutines.flow.FlowCollector

internal class NearbyStopsCollector(private val activity: NavigatorActivity) : FlowCollector<List<NavigatorPlace>> {
    override suspend fun emit(stops: List<NavigatorPlace>) {
        // The list is saved before the mode check, so it stays current even while transit mode is
        // off.
        activity.nearbyTransitStops = stops
        if (activity.currentMode == "transit") {
            activity.showTransitStops(activity.findViewById<EditText>(R.id.etSearch).text.toString().trim())
        }
    }
}
