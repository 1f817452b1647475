/*
 * Move-gesture listener for the Mapbox map that does nothing at the start or end of a move.
 */
package com.raltefen

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.maps.plugin.gestures.OnMoveListener

class MapMoveListener : OnMoveListener {
    override fun onMoveBegin(detector: MoveGestureDetector) = Unit

    /**
     * Returning false reports that this listener did not consume the move.
     */
    override fun onMove(detector: MoveGestureDetector): Boolean = false

    override fun onMoveEnd(detector: MoveGestureDetector) = Unit
}
