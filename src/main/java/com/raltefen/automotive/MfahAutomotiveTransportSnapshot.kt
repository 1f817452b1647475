/*
 * Copies the player's current item, metadata and transport state into MfahAutomotiveNowPlaying for
 * the given authority. When no item is loaded, it clears that authority's entry instead.
 */
package com.raltefen.automotive

import androidx.media3.common.C
import androidx.media3.common.Player

object MfahAutomotiveTransportSnapshot {
    fun publish(authority: MfahAutomotivePlaybackAuthorityState, player: Player) {
        val item = player.currentMediaItem
        if (item == null) {
            MfahAutomotiveNowPlaying.clear(authority)
            return
        }
        MfahAutomotiveNowPlaying.update(
            authority = authority,
            mediaId = item.mediaId,
            metadata = player.mediaMetadata,
            isPlaying = player.isPlaying,
            playbackState = player.playbackState,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L,
            queueIndex = player.currentMediaItemIndex,
            queueSize = player.mediaItemCount,
            canSeek = player.isCurrentMediaItemSeekable && player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
            hasNext = player.hasNextMediaItem(),
            hasPrevious = player.hasPreviousMediaItem()
        )
    }
}
