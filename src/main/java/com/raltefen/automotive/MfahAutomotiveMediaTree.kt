/*
 * Builds the fixed top of the automotive media tree: a browsable root node and six browsable
 * destination nodes. Each node has a constant id under the mfah:auto: prefix and the matching
 * kind. Each call makes new node objects, which compare equal by value through data class
 * equality.
 */
package com.raltefen.automotive

object MfahAutomotiveMediaTree {
    const val ROOT_ID = "mfah:auto:root"
    const val HOME_ID = "mfah:auto:home"
    const val RADIO_ID = "mfah:auto:radio"
    const val MUSIC_ID = "mfah:auto:music"
    const val PODCASTS_ID = "mfah:auto:podcasts"
    const val LIBRARY_ID = "mfah:auto:library"
    const val SEARCH_ID = "mfah:auto:search"

    fun root(): MfahAutomotiveMediaNode =
        MfahAutomotiveMediaNode(
            id = ROOT_ID,
            title = "MFAH",
            subtitle = "My Favorite Artist Headphones",
            kind = MfahAutomotiveMediaKind.ROOT,
            browsable = true
        )

    /**
     * The returned list keeps this order, and none of these nodes is marked playable, so they can
     * only be browsed.
     */
    fun primaryDestinations(): List<MfahAutomotiveMediaNode> = listOf(
        MfahAutomotiveMediaNode(HOME_ID, "Home", kind = MfahAutomotiveMediaKind.HOME, browsable = true),
        MfahAutomotiveMediaNode(RADIO_ID, "Radio", kind = MfahAutomotiveMediaKind.RADIO, browsable = true),
        MfahAutomotiveMediaNode(MUSIC_ID, "Music", kind = MfahAutomotiveMediaKind.MUSIC, browsable = true),
        MfahAutomotiveMediaNode(PODCASTS_ID, "Podcasts", kind = MfahAutomotiveMediaKind.PODCASTS, browsable = true),
        MfahAutomotiveMediaNode(LIBRARY_ID, "Library", kind = MfahAutomotiveMediaKind.LIBRARY, browsable = true),
        MfahAutomotiveMediaNode(SEARCH_ID, "Search", kind = MfahAutomotiveMediaKind.SEARCH, browsable = true)
    )
}
