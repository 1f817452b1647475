// Stand-in for the Mapbox gestures plugin (not served): per-map scroll, pinch-zoom and rotate switches, and the move listener interface.
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.maps.MapView
import java.util.WeakHashMap

class GesturesPlugin internal constructor() {
    var scrollEnabled = true
    var pinchToZoomEnabled = true
    var rotateEnabled = true
}

private val plugins = WeakHashMap<MapView, GesturesPlugin>()

val MapView.gestures: GesturesPlugin get() = synchronized(plugins) { plugins.getOrPut(this) { GesturesPlugin() } }

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}
