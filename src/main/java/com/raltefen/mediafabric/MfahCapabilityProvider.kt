/*
 * Supplies a snapshot of what the current device can play.
 */
package com.raltefen.mediafabric

interface MfahCapabilityProvider {
    fun currentCapabilities(): MfahDeviceCapabilities
}
