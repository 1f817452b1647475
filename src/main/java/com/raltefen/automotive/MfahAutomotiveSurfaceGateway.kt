/*
 * Returns the browse items for one surface of a vehicle. It first resolves the vehicle's policy
 * and returns an empty list if that surface is not allowed.
 */
package com.raltefen.automotive

import androidx.media3.common.MediaItem

class MfahAutomotiveSurfaceGateway(
    private val repositories: MfahAutomotiveRepositoryBridge = MfahAutomotiveRepositoryBridge()
) {
    suspend fun items(vehicle: MfahVehicleProfile, surface: MfahAutomotiveSurface): List<MediaItem> {
        val policy = MfahAutomotiveSurfacePolicyResolver.resolve(vehicle)
        if (!policy.allows(surface)) return emptyList()

        return when (surface) {
            MfahAutomotiveSurface.DRIVER_AUDIO -> repositories.catalogBrowseItems()
            // Parked video and rear entertainment also pass the matching vehicle flag to the
            // repository, while driver audio passes none.
            MfahAutomotiveSurface.PARKED_VIDEO -> repositories.parkedVideoBrowseItems(vehicle.supportsVideoWhileParked)
            MfahAutomotiveSurface.REAR_ENTERTAINMENT -> repositories.rearEntertainmentBrowseItems(vehicle.supportsRearEntertainment)
        }
    }
}
