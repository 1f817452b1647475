// Stand-in for Mapbox camera options (not served): a center point and zoom built with Builder.
package com.mapbox.maps

import com.mapbox.geojson.Point

class CameraOptions private constructor(val center: Point?, val zoom: Double?) {
    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        fun center(point: Point?) = apply { center = point }
        fun zoom(value: Double?) = apply { zoom = value }
        fun build() = CameraOptions(center, zoom)
    }
}
