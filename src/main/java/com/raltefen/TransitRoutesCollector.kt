/*
 * Shows emitted transit routes only when they belong to the operator currently selected on the
 * activity.
 */
package com.raltefen

import kotlinx.coroutines.flow.FlowCollector

internal class TransitRoutesCollector(private val activity: NavigatorActivity) : FlowCollector<NavigatorTransitRoutes?> {
    override suspend fun emit(routes: NavigatorTransitRoutes?) {
        // A null emission is ignored, so the routes already shown stay as they are.
        if (routes == null) {
            return
        }
        // Responses for any operator other than the current selection are dropped.
        if (routes.operatorId == activity.selectedTransitOperator) {
            activity.showTransitRoutes(routes.response)
        }
    }
}
