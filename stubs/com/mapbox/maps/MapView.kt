// Stand-in for the Mapbox Maps view (not served): a plain view that holds a MapboxMap (style and camera as set); it draws nothing.
package com.mapbox.maps

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val mapboxMap = MapboxMap()
    fun onStart() = Unit
    fun onStop() = Unit
    fun onDestroy() = Unit
    fun onLowMemory() = Unit
}
