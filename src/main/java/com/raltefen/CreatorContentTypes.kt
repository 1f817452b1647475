/*
 * String constants naming four creator content types: music video, film, sitcom and podcast.
 */
package com.raltefen

object CreatorContentTypes {
    const val MUSIC_VIDEO = "MUSIC_VIDEO"
    const val FILM = "FILM"
    const val SITCOM = "SITCOM"
    const val PODCAST = "PODCAST"
}
