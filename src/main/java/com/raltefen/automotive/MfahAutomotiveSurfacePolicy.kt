/*
 * Holds one allow flag per surface, and allows maps each surface to its flag. Adding a surface
 * needs a new field and a new branch.
 */
package com.raltefen.automotive

data class MfahAutomotiveSurfacePolicy(
    val driverAudio: Boolean,
    val parkedVideo: Boolean,
    val rearEntertainment: Boolean
) {
    fun allows(surface: MfahAutomotiveSurface): Boolean {
        return when (surface) {
            MfahAutomotiveSurface.DRIVER_AUDIO -> driverAudio
            MfahAutomotiveSurface.PARKED_VIDEO -> parkedVideo
            MfahAutomotiveSurface.REAR_ENTERTAINMENT -> rearEntertainment
        }
    }
}
