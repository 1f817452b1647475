/*
 * Builds one fixed capability snapshot from the constructor's surface, vehicle surface and motion
 * flag. Video is turned off only while the vehicle is moving and the surface is the driver front.
 * The MIME list and the DRM flag are constants.
 */
package com.raltefen.mediafabric

class MfahDefaultCapabilityProvider(
    private val surface: MfahSurface = MfahSurface.PHONE,
    private val vehicleSurface: MfahVehicleSurface = MfahVehicleSurface.NONE,
    private val vehicleMoving: Boolean = false,
) : MfahCapabilityProvider {
    override fun currentCapabilities(): MfahDeviceCapabilities {
        // For example, moving with DRIVER_FRONT gives videoAllowed false. Moving with any other
        // vehicle surface, or standing still with DRIVER_FRONT, leaves video allowed.
        val carModeRestrictsVideo = vehicleMoving && vehicleSurface == MfahVehicleSurface.DRIVER_FRONT
        return MfahDeviceCapabilities(
            surface = surface,
            vehicleSurface = vehicleSurface,
            vehicleMoving = vehicleMoving,
            videoAllowed = !carModeRestrictsVideo,
            supportedMimeTypes = setOf(
                "video/mp4",
                "audio/mp4",
                "audio/mpeg",
                "application/x-mpegurl",
                "application/vnd.apple.mpegurl",
                "application/dash+xml",
            ),
            drmSupported = true,
            false,
            false,
            false,
        )
    }
}
