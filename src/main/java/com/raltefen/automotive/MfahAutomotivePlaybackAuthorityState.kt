/*
 * A coarser authority for now-playing state, where radio and podcast share one value.
 */
package com.raltefen.automotive

enum class MfahAutomotivePlaybackAuthorityState {
    NONE,
    RADIO_OR_PODCAST,
    CATALOG,
}
