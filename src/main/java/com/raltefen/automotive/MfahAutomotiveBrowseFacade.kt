/*
 * Hands radio items, podcast episodes and the catalog track count to automotive browsing, each
 * read straight from the repository bridge.
 */
package com.raltefen.automotive

import androidx.media3.common.MediaItem

class MfahAutomotiveBrowseFacade(
  private val repositories: MfahAutomotiveRepositoryBridge = MfahAutomotiveRepositoryBridge()
) {
  fun radio(): List<MediaItem> = repositories.radioItems()

  suspend fun podcasts(): List<MediaItem> = repositories.podcastEpisodeItems()

  suspend fun catalogTrackCount(): Int = repositories.catalogTracks().size
}
