/*
 * Immutable snapshot of what the playback device and its surroundings support; only surface must
 * be given, every other field has a default.
 */
package com.raltefen.mediafabric

data class MfahDeviceCapabilities(
    val surface: MfahSurface,
    val vehicleSurface: MfahVehicleSurface = MfahVehicleSurface.NONE,
    val vehicleMoving: Boolean = false,
    val videoAllowed: Boolean = true,
    val supportedMimeTypes: Set<String> = emptySet(),
    val drmSupported: Boolean = true,
    val hdrSupported: Boolean = false,
    val offlineAvailable: Boolean = false,
    val castAvailable: Boolean = false,
)
