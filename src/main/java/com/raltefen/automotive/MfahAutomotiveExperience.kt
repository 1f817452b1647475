/*
 * Holds a vehicle profile together with its allowed surfaces and destination names.
 */
package com.raltefen.automotive

data class MfahAutomotiveExperience(
    val vehicle: MfahVehicleProfile,
    val surfaces: Set<MfahAutomotiveSurface>,
    val primaryDestinations: List<String>
)
