/*
 * Turns the launching intent into one Media3 MediaItem, hands it to CatalogPlaybackActivity, then
 * closes itself. A TV channel, episode, film or trending id sets the media id. The stream comes
 * from a verified channel or from the VIDEO_URL extra, and any exception along the way is shown in
 * a dialog.
 */
package com.raltefen

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

class VideoPortalActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(
            savedInstanceState
        )

        // The explicit throws below end in the catch dialog, so the activity does not crash.
        try {
            // getIntExtra falls back to -1, so the > 0 checks below treat missing and zero ids the
            // same way.
            val episodeId =
                intent.getIntExtra("EPISODE_ID", -1)
            val filmId =
                intent.getIntExtra("FILM_ID", -1)

            val trendingId =
                intent.getStringExtra("TRENDING_ID")
                    .orEmpty()

            val tvChannelId =
                intent.getStringExtra("TV_CHANNEL_ID")
                    .orEmpty()
                    .trim()

            // A non-blank channel id must match a catalog channel that has a verifiedStreamUrl, or
            // the whole launch fails. A blank id just means there is no channel.
            val tvChannel =
                if (tvChannelId.isBlank()) null
                else MFAHTVChannelCatalog
                    .channels(this)

                    .firstOrNull {
                        it.id == tvChannelId &&
                            it.verifiedStreamUrl != null
                    }

                    ?: throw IllegalStateException(
                        "TV channel not verified for playback"
                    )

            // The first matching case wins: channel, then episode, then film, then trending. For
            // example, SERIES_ID 7 with EPISODE_ID 12 gives "episode:7:12", and a missing
            // SERIES_ID gives "episode:-1:12".
            val itemIdentity = when {
                tvChannel != null ->
                    "tv:${tvChannel.id}"

                episodeId > 0 ->
                    "episode:${intent.getIntExtra("SERIES_ID", -1)}:$episodeId"

                filmId > 0 ->
                    "film:$filmId"

                trendingId.isNotBlank() ->
                    "trending:$trendingId"

                else ->
                    throw IllegalStateException(
                        "Original video identity missing"
                    )
            }

            // A verified channel stream takes precedence over the VIDEO_URL extra, which may be
            // null here.
            val safeVideoUrl =
                tvChannel?.verifiedStreamUrl
                    ?: intent.getStringExtra(
                        "VIDEO_URL"
                    )

            // The candidate URL goes through requireDirectSource before playback, and a throw
            // there reaches the dialog.
            val playableUri =
                MFAHVideoSourceResolver
                    .requireDirectSource(
                        safeVideoUrl
                    )

            val mediaItem =
                MediaItem.Builder()

                    .setMediaId(
                        itemIdentity
                    )

                    .setUri(
                        playableUri
                    )

                    .setMediaMetadata(
                        MediaMetadata.Builder()

                            .setTitle(
                                intent.getStringExtra(
                                    "VIDEO_TITLE"
                                )
                            )

                            .setArtist(
                                intent.getStringExtra(
                                    "VIDEO_ARTIST"
                                )
                            )

                            .setArtworkUri(
                                intent.getStringExtra(
                                    "VIDEO_POSTER"
                                )
                                    ?.takeIf {
                                        // Blank poster strings are skipped, so no empty artwork
                                        // Uri is set.
                                        it.isNotBlank()
                                    }
                                    ?.let(
                                        Uri::parse
                                    )
                            )

                            .setMediaType(
                                MediaMetadata
                                    .MEDIA_TYPE_VIDEO
                            )

                            .build()
                    )

                    .build()

            // The item is passed on as a one-element list, and finish then removes this activity
            // from the back stack.
            CatalogPlaybackActivity.openItems(
                this,
                listOf(
                    mediaItem
                )
            )

            finish()

        } catch (error: Exception) {
            // The dialog shows the exception message, and both BACK and cancelling finish the
            // activity.
            AlertDialog.Builder(this)
                .setTitle("Video unavailable")
                .setMessage(error.message)
                .setPositiveButton("BACK") { _, _ ->
                    finish()
                }
                .setOnCancelListener {
                    finish()
                }
                .show()
        }
    }
}
