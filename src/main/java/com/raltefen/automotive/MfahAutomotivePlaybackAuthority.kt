/*
 * Names the playback source that a resolved route sends an item to.
 */
package com.raltefen.automotive

enum class MfahAutomotivePlaybackAuthority {
    RADIO,
    PODCAST,
    CATALOG,
}
