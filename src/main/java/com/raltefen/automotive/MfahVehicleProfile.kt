/*
 * Holds one vehicle's platform, display class, screen size in dp and capability flags, as built by
 * the capability detector.
 */
package com.raltefen.automotive

data class MfahVehicleProfile(
  val platform: MfahCarPlatform,
  val displayClass: MfahCarDisplayClass,
  val screenWidthDp: Int,
  val screenHeightDp: Int,
  val supportsTouch: Boolean,
  val supportsRotary: Boolean,
  val supportsVideoWhileParked: Boolean,
  val supportsRearEntertainment: Boolean,
  val supportsVehicleData: Boolean,
  val manufacturer: String? = null,
  val model: String? = null,
)
