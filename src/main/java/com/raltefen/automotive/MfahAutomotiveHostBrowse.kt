/*
 * Answers media browse requests by mapping fixed parent ids to child MediaItems. Root and home
 * give the primary destinations from the Media3 bridge, while radio, music, library and podcasts
 * come from the repository bridge. Search and unknown ids give an empty list. Surface requests go
 * to the gateway, which by default shares this same repository bridge.
 */
package com.raltefen.automotive

import androidx.media3.common.MediaItem

class MfahAutomotiveHostBrowse(
    private val repositories: MfahAutomotiveRepositoryBridge = MfahAutomotiveRepositoryBridge(),
    private val surfaceGateway: MfahAutomotiveSurfaceGateway =
        MfahAutomotiveSurfaceGateway(repositories)
) {
    fun root(): MediaItem = MfahAutomotiveMedia3Bridge.rootItem()

    suspend fun children(parentId: String): List<MediaItem> {
        // Ids are matched exactly, so any other id, including a station or track id, gets no
        // children; music and library return the same catalog list.
        return when (parentId) {
            "mfah:auto:root" -> {
                MfahAutomotiveMedia3Bridge.primaryDestinationItems()
            }

            "mfah:auto:home" -> {
                MfahAutomotiveMedia3Bridge.primaryDestinationItems()
            }

            "mfah:auto:radio" -> {
                repositories.radioItems()
            }

            "mfah:auto:music",
            "mfah:auto:library" -> {
                repositories.catalogBrowseItems()
            }

            "mfah:auto:podcasts" -> {
                repositories.podcastEpisodeItems()
            }

            "mfah:auto:search" -> {
                emptyList()
            }

            else -> emptyList()
        }
    }

    suspend fun surfaceItems(
        vehicle: MfahVehicleProfile,
        surface: MfahAutomotiveSurface
    ): List<MediaItem> = surfaceGateway.items(vehicle, surface)
}
