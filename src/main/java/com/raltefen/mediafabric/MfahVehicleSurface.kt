package com.raltefen.mediafabric

/**
 * Lists vehicle screen positions for playback, either driver front or a rear passenger side, or
 * NONE.
 */
enum class MfahVehicleSurface {
  DRIVER_FRONT,
  REAR_PASSENGER_LEFT,
  REAR_PASSENGER_RIGHT,
  NONE,
}
