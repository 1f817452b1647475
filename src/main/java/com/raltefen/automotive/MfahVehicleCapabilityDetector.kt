/*
 * Builds a vehicle profile from the current screen configuration and system features, plus
 * capability flags supplied by the caller. Screen width in dp picks the display class, and the
 * automotive system feature overrides the platform hint.
 */
package com.raltefen.automotive

import android.content.Context

class MfahVehicleCapabilityDetector(private val context: Context) {
  fun detect(
    platformHint: MfahCarPlatform = MfahCarPlatform.UNKNOWN,
    supportsTouch: Boolean = true,
    supportsRotary: Boolean = false,
    supportsVideoWhileParked: Boolean = false,
    supportsRearEntertainment: Boolean = false,
    supportsVehicleData: Boolean = false,
    manufacturer: String? = null,
    model: String? = null,
  ): MfahVehicleProfile {
    val config = context.resources.configuration
    // Negative values clamp to zero, which then falls into COMPACT below.
    val width = config.screenWidthDp.coerceAtLeast(0)
    val height = config.screenHeightDp.coerceAtLeast(0)
    val hasAutomotive = context.packageManager.hasSystemFeature("android.hardware.type.automotive")
    // The automotive system feature wins over any hint; otherwise the hint passes through
    // unchanged.
    val platform = when {
      hasAutomotive -> MfahCarPlatform.ANDROID_AUTOMOTIVE
      platformHint == MfahCarPlatform.UNKNOWN -> MfahCarPlatform.UNKNOWN
      else -> platformHint
    }
    // Thresholds are checked widest first: 1200 dp fails 1400 and matches 1000, giving WIDE, while
    // 599 gives COMPACT.
    val displayClass = when {
      width >= 1400 -> MfahCarDisplayClass.EXTRA_WIDE
      width >= 1000 -> MfahCarDisplayClass.WIDE
      width >= 600 -> MfahCarDisplayClass.STANDARD
      else -> MfahCarDisplayClass.COMPACT
    }
    // Manufacturer and model are trimmed, and a result that is blank becomes null.
    return MfahVehicleProfile(
      platform = platform,
      displayClass = displayClass,
      screenWidthDp = width,
      screenHeightDp = height,
      supportsTouch = supportsTouch,
      supportsRotary = supportsRotary,
      supportsVideoWhileParked = supportsVideoWhileParked,
      supportsRearEntertainment = supportsRearEntertainment,
      supportsVehicleData = supportsVehicleData,
      manufacturer = manufacturer?.trim()?.ifEmpty { null },
      model = model?.trim()?.ifEmpty { null },
    )
  }
}
