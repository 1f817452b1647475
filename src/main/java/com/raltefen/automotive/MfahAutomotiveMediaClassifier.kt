/*
 * Sorts tracks into video or audio by searching the lowercased type, postType and streamType text
 * for video words. Driver audio gets every non-video track. The parked and rear lists hold the
 * video tracks only when their support flag is true, and are empty otherwise.
 */
package com.raltefen.automotive

import com.raltefen.MfaTrack

object MfahAutomotiveMediaClassifier {
    private val videoTokens = setOf(
        "video",
        "movie",
        "episode",
        "film",
        "reel"
    )

    fun isVideoTrack(track: MfaTrack): Boolean {
        val normalized = listOf(track.type, track.postType, track.streamType)
            .joinToString(" ")
            .lowercase()
        // This is a substring match, so a streamType of "Reels" counts as video, and a track whose
        // text has none of the tokens is audio.
        return videoTokens.any(normalized::contains)
    }

    fun isDriverAudioEligible(track: MfaTrack): Boolean = !isVideoTrack(track)

    fun driverAudioTracks(tracks: List<MfaTrack>): List<MfaTrack> =
        tracks.filter { isDriverAudioEligible(it) }

    fun parkedVideoTracks(
        tracks: List<MfaTrack>,
        supportsVideoWhileParked: Boolean
    ): List<MfaTrack> = if (supportsVideoWhileParked) tracks.filter { isVideoTrack(it) } else emptyList()

    fun rearEntertainmentTracks(
        tracks: List<MfaTrack>,
        supportsRearEntertainment: Boolean
    ): List<MfaTrack> = if (supportsRearEntertainment) tracks.filter { isVideoTrack(it) } else emptyList()
}
