/*
 * Builds playback routes and returns null whenever the id cannot name a playable item.
 */
package com.raltefen.automotive

object MfahAutomotivePlaybackRouter {
    /**
     * Trims the id first, so "  x " routes as "x", while a blank id gives null.
     */
    fun radio(mediaId: String): MfahAutomotivePlaybackRoute? =
        mediaId.trim()
            .takeIf { it.isNotEmpty() }
            ?.let { MfahAutomotivePlaybackRoute(MfahAutomotivePlaybackAuthority.RADIO, it) }

    fun podcast(mediaId: String): MfahAutomotivePlaybackRoute? =
        mediaId.trim()
            .takeIf { it.isNotEmpty() }
            ?.let { MfahAutomotivePlaybackRoute(MfahAutomotivePlaybackAuthority.PODCAST, it) }

    /**
     * Catalog ids must be positive: null, 0 or -3 give null, and 42 routes with media id "42".
     */
    fun catalog(id: Int?): MfahAutomotivePlaybackRoute? =
        id?.takeIf { it > 0 }
            ?.let { MfahAutomotivePlaybackRoute(MfahAutomotivePlaybackAuthority.CATALOG, it.toString()) }
}
