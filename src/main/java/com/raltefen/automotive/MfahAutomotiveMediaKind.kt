/*
 * Lists the kinds of node that the automotive media tree can hold.
 */
package com.raltefen.automotive

enum class MfahAutomotiveMediaKind {
    ROOT,
    HOME,
    RADIO,
    MUSIC,
    PODCASTS,
    LIBRARY,
    SEARCH,
    STATION,
    TRACK,
    PODCAST,
    EPISODE,
    PLAYLIST
}
