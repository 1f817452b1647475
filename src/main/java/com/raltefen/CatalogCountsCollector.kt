/*
 * Each time the catalog store emits a state, tells the media session how many children each browse
 * root now has, so that subscribed browsers reload. Nothing happens while the service has no
 * session.
 */
package com.raltefen

import kotlinx.coroutines.flow.FlowCollector

internal class CatalogCountsCollector(
    private val service: MfahPlaybackService
) : FlowCollector<CatalogStore.State> {
    override suspend fun emit(value: CatalogStore.State) {
        val session = service.mediaSession ?: return
        val artists = AutomotiveCatalogProjection.artists(value)
        // The home count is the number of distinct titles among sections that have albums, plus
        // one. For example, sections titled A, A and B that all hold albums give 3.
        val homeCount = value.sections.filter { section -> !section.albums.isNullOrEmpty() }
            .mapNotNull { section -> section.title }
            .distinct()
            .size + 1
        session.notifyChildrenChanged("mfah:home", homeCount, null)
        session.notifyChildrenChanged("mfah:albums", value.albums().size, null)
        session.notifyChildrenChanged("mfah:artists", artists.size, null)
        // Songs count only non-video tracks that belong to an album.
        session.notifyChildrenChanged("mfah:songs", value.tracks().count { track ->
            !CatalogProjection.isVideo(track) && track.albumId != null
        }, null)
        session.notifyChildrenChanged("mfah:music", 4, null)
    }
}
