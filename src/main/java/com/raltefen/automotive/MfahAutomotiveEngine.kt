/*
 * Builds an automotive experience from vehicle capability flags. The flags go to the capability
 * detector, which yields a vehicle profile, and the profile goes to the surface policy resolver.
 * The experience then keeps every surface the policy allows, plus a fixed list of destination
 * names. The detector is created once and reused by each call. Both flag-taking methods follow the
 * same path and differ only in their default for supportsTouch.
 */
package com.raltefen.automotive

import android.content.Context

class MfahAutomotiveEngine(
    context: Context
) {
    /**
     * The detector gets the application context rather than the context passed in, so it does not
     * keep a reference to that caller's context.
     */
    private val detector = MfahVehicleCapabilityDetector(context.applicationContext)

    /**
     * supportsTouch defaults to true here but to false in the flag overload of buildExperience, so
     * calling each with no arguments can give different profiles.
     */
    fun createExperience(
        platformHint: MfahCarPlatform = MfahCarPlatform.UNKNOWN,
        supportsTouch: Boolean = true,
        supportsRotary: Boolean = false,
        supportsVideoWhileParked: Boolean = false,
        supportsRearEntertainment: Boolean = false,
        supportsVehicleData: Boolean = false,
        manufacturer: String? = null,
        model: String? = null
    ): MfahAutomotiveExperience {
        val vehicle = detector.detect(
            platformHint = platformHint,
            supportsTouch = supportsTouch,
            supportsRotary = supportsRotary,
            supportsVideoWhileParked = supportsVideoWhileParked,
            supportsRearEntertainment = supportsRearEntertainment,
            supportsVehicleData = supportsVehicleData,
            manufacturer = manufacturer,
            model = model
        )
        return buildExperience(vehicle)
    }

    fun buildExperience(
        platformHint: MfahCarPlatform = MfahCarPlatform.UNKNOWN,
        supportsTouch: Boolean = false,
        supportsRotary: Boolean = false,
        supportsVideoWhileParked: Boolean = false,
        supportsRearEntertainment: Boolean = false,
        supportsVehicleData: Boolean = false,
        manufacturer: String? = null,
        model: String? = null
    ): MfahAutomotiveExperience {
        val vehicle = detector.detect(
            platformHint = platformHint,
            supportsTouch = supportsTouch,
            supportsRotary = supportsRotary,
            supportsVideoWhileParked = supportsVideoWhileParked,
            supportsRearEntertainment = supportsRearEntertainment,
            supportsVehicleData = supportsVehicleData,
            manufacturer = manufacturer,
            model = model
        )
        return buildExperience(vehicle)
    }

    /**
     * filterTo into a linkedSetOf keeps the allowed surfaces in enum declaration order. The
     * destination list is the same whatever the vehicle.
     */
    fun buildExperience(vehicle: MfahVehicleProfile): MfahAutomotiveExperience {
        val policy = MfahAutomotiveSurfacePolicyResolver.resolve(vehicle)
        return MfahAutomotiveExperience(
            vehicle = vehicle,
            surfaces = MfahAutomotiveSurface.entries.filterTo(linkedSetOf()) { policy.allows(it) },
            primaryDestinations = listOf("Home", "Radio", "Music", "Podcasts", "Library", "Search")
        )
    }

    /**
     * Resolves the policy the same way buildExperience does, without building an experience; each
     * call resolves it again.
     */
    fun policyFor(vehicle: MfahVehicleProfile): MfahAutomotiveSurfacePolicy {
        return MfahAutomotiveSurfacePolicyResolver.resolve(vehicle)
    }
}
