/*
 * Builds a surface policy from a vehicle profile. Driver audio is always allowed, and the other
 * two surfaces copy the vehicle's support flags.
 */
package com.raltefen.automotive

object MfahAutomotiveSurfacePolicyResolver {
    fun resolve(vehicle: MfahVehicleProfile): MfahAutomotiveSurfacePolicy {
        return MfahAutomotiveSurfacePolicy(
            driverAudio = true,
            parkedVideo = vehicle.supportsVideoWhileParked,
            rearEntertainment = vehicle.supportsRearEntertainment
        )
    }
}
