/*
 * Unpublishes one episode, then refreshes that podcast's episode manager instead of leaving it;
 * failures show an error message.
 */
package com.raltefen

internal suspend fun PodcastCreatorActivity.runUnpublishEpisode(podcast: Podcast, episode: Episode) {
    try {
        repository.unpublishEpisode(podcast.id, episode.id)
        toast("Episode unpublished.")
        refreshEpisodeManager(podcast.id)
    } catch (e: Exception) {
        showError(e.message ?: "Unable to unpublish episode.")
    }
}
