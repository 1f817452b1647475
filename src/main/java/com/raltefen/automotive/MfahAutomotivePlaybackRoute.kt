/*
 * The result of routing: the chosen authority and the media id passed to it.
 */
package com.raltefen.automotive

data class MfahAutomotivePlaybackRoute(
    val authority: MfahAutomotivePlaybackAuthority,
    val mediaId: String,
)
