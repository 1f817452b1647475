/*
 * Names the three playback surfaces that a vehicle policy can allow.
 */
package com.raltefen.automotive

enum class MfahAutomotiveSurface {
    DRIVER_AUDIO,
    PARKED_VIDEO,
    REAR_ENTERTAINMENT
}
