/*
 * Requests a preview asset for one submission role and presents it by MIME type. Images open in a
 * dialog loaded through Glide, and media or trailer roles open as a single playback item. Anything
 * else leaves a status message. reviewBlock wraps the call for deferred execution.
 */
package com.raltefen

import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.bumptech.glide.Glide

internal suspend fun CreatorStudioActivity.previewReview(id: String, role: String) {
    val asset = CreatorStudioRepository.action("preview", mapOf("submissionId" to id, "role" to role))
    val url = asset.getString("url")
    val mime = asset.getString("mime")
    // The MIME check comes first, so an image asset opens in the dialog whatever its role.
    if (mime.startsWith("image/")) {
        val image = ImageView(this).apply { adjustViewBounds = true }
        Glide.with(this).load(url).into(image)
        AlertDialog.Builder(this).setTitle("Review $role").setView(image).setPositiveButton("Close", null).show()
    } else if (role == "media" || role == "trailer") {
        val item = MediaItem.Builder()
            .setMediaId("submission:$id:$role")
            .setUri(MFAHVideoSourceResolver.requireDirectSource(url))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Private submission review")
                    .setMediaType(if (mime.startsWith("video/")) MediaMetadata.MEDIA_TYPE_VIDEO else MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                    .build(),
            )
            .build()
        CatalogPlaybackActivity.openItems(this, listOf(item))
    } else {
        status.text = "Caption file uploaded. Review the caption asset in the authorized backend review workspace."
    }
}

internal fun reviewBlock(id: String, role: String, activity: CreatorStudioActivity): suspend () -> Unit = { activity.previewReview(id, role) }
