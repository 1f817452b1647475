/*
 * Passes root, children and surface requests straight to a browse instance, by default one with
 * its own repository bridge and gateway.
 */
package com.raltefen.automotive

import androidx.media3.common.MediaItem

class MfahAutomotiveHostIntegration(
    private val browse: MfahAutomotiveHostBrowse = MfahAutomotiveHostBrowse()
) {
    fun root(): MediaItem = browse.root()

    suspend fun children(parentId: String): List<MediaItem> = browse.children(parentId)

    suspend fun surfaceItems(
        vehicle: MfahVehicleProfile,
        surface: MfahAutomotiveSurface
    ): List<MediaItem> = browse.surfaceItems(vehicle, surface)
}
