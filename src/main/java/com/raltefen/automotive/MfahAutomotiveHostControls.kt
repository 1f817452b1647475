/*
 * Routes transport commands to whichever side the current playback authority names. Catalog
 * commands go to the catalog handoff, radio or podcast commands go to the Media3 player, and NONE
 * does nothing and returns false. Each call reads a fresh snapshot from MfahAutomotiveNowPlaying,
 * so the target can change between calls. The player branches always return true. Catalog branches
 * return the handoff's result, except pause, which returns true.
 */
package com.raltefen.automotive

import androidx.media3.common.Player

class MfahAutomotiveHostControls(
    private val radioPlayer: Player,
    private val catalogHandoff: MfahAutomotiveCatalogHandoff
) {
    fun play(): Boolean {
        // The when covers all three authority states as an expression, so adding a state requires
        // a new branch here and in every other method.
        return when (MfahAutomotiveNowPlaying.snapshot().authority) {
            MfahAutomotivePlaybackAuthorityState.CATALOG -> catalogHandoff.resume()
            MfahAutomotivePlaybackAuthorityState.RADIO_OR_PODCAST -> {
                radioPlayer.play()
                true
            }

            MfahAutomotivePlaybackAuthorityState.NONE -> false
        }
    }

    fun pause(): Boolean {
        return when (MfahAutomotiveNowPlaying.snapshot().authority) {
            MfahAutomotivePlaybackAuthorityState.CATALOG -> {
                catalogHandoff.pause()
                true
            }
            MfahAutomotivePlaybackAuthorityState.RADIO_OR_PODCAST -> {
                radioPlayer.pause()
                true
            }

            MfahAutomotivePlaybackAuthorityState.NONE -> false
        }
    }

    fun seekTo(positionMs: Long): Boolean {
        return when (MfahAutomotiveNowPlaying.snapshot().authority) {
            MfahAutomotivePlaybackAuthorityState.CATALOG -> catalogHandoff.seekTo(positionMs)
            MfahAutomotivePlaybackAuthorityState.RADIO_OR_PODCAST -> {
                // Negative positions are clamped for the player, so -500 becomes 0; the catalog
                // branch passes positionMs through unchanged.
                radioPlayer.seekTo(positionMs.coerceAtLeast(0L))
                true
            }

            MfahAutomotivePlaybackAuthorityState.NONE -> false
        }
    }

    fun next(): Boolean {
        return when (MfahAutomotiveNowPlaying.snapshot().authority) {
            MfahAutomotivePlaybackAuthorityState.CATALOG -> catalogHandoff.seekToNext()
            MfahAutomotivePlaybackAuthorityState.RADIO_OR_PODCAST -> {
                // Returns true even when the player has no next item to move to.
                radioPlayer.seekToNextMediaItem()
                true
            }

            MfahAutomotivePlaybackAuthorityState.NONE -> false
        }
    }

    fun previous(): Boolean {
        return when (MfahAutomotiveNowPlaying.snapshot().authority) {
            MfahAutomotivePlaybackAuthorityState.CATALOG -> catalogHandoff.seekToPrevious()
            MfahAutomotivePlaybackAuthorityState.RADIO_OR_PODCAST -> {
                // Returns true even when the player has no previous item to move to.
                radioPlayer.seekToPreviousMediaItem()
                true
            }

            MfahAutomotivePlaybackAuthorityState.NONE -> false
        }
    }
}
