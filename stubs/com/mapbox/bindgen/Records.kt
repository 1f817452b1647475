// Stand-in for Mapbox bindgen record helpers (not served): float equality and field printing for generated records.
package com.mapbox.bindgen

object PartialEq {
    @JvmStatic fun compare(a: Float, b: Float): Boolean = java.lang.Float.compare(a, b) == 0
}

object RecordUtils {
    @JvmStatic fun fieldToString(value: Any?): String = value.toString()
}
