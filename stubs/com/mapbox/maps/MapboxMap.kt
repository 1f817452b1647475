// Stand-in for the Mapbox map controller (not served): keeps the style URI and camera it is given.
package com.mapbox.maps

class MapboxMap internal constructor() {
    var styleUri: String? = null
        private set
    var camera: CameraOptions? = null
        private set

    fun loadStyle(style: String) { styleUri = style }
    fun setCamera(options: CameraOptions) { camera = options }
}
