/*
 * Owner of a media3 Player that selects reels and can release it.
 */
package com.raltefen

import androidx.media3.common.Player

interface ReelsPlaybackOwner {
    val player: Player

    fun release()

    fun select(reel: Reel, origin: String, autoPlay: Boolean)
}
