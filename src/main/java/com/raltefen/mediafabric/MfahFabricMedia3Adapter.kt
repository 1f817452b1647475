/*
 * Builds a Media3 MediaItem from a selected playback plan. The media ID and title come from the
 * plan's request, and the URI and MIME type come from its source.
 */
package com.raltefen.mediafabric

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes

object MfahFabricMedia3Adapter {
    fun createMediaItem(plan: MfahPlaybackPlan): MediaItem {
        val source = plan.source
        // A blank URI fails fast with IllegalArgumentException instead of producing an item that
        // cannot play.
        require(source.uri.isNotBlank()) { "MFAH Media Fabric selected an empty playback URI." }

        val metadata = MediaMetadata.Builder()
            .setTitle(plan.request.title)
            .build()

        val mediaItem = MediaItem.Builder()
            .setMediaId(plan.request.mediaId)
            .setUri(source.uri)
            .setMediaMetadata(metadata)
            .apply {
                // A null or blank MIME type is skipped, so the item carries no explicit MIME type.
                source.mimeType?.takeIf { it.isNotBlank() }?.let { setMimeType(normalizeMimeType(it)) }
            }
            .build()
        return mediaItem
    }

    private fun normalizeMimeType(mimeType: String): String {
        // Matching ignores case and surrounding spaces, so " Application/X-MpegURL " maps to the
        // M3U8 constant; unrecognised types are returned as given, untrimmed.
        return when (mimeType.trim().lowercase()) {
            "application/x-mpegurl", "application/vnd.apple.mpegurl" -> MimeTypes.APPLICATION_M3U8
            "application/dash+xml" -> MimeTypes.APPLICATION_MPD
            "video/mp4" -> MimeTypes.VIDEO_MP4
            "audio/mp4" -> MimeTypes.AUDIO_MP4
            "audio/mpeg" -> MimeTypes.AUDIO_MPEG
            else -> mimeType
        }
    }
}
