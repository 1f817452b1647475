/*
 * Publishes one episode, then refreshes that podcast's episode manager instead of leaving it;
 * failures show an error message.
 */
package com.raltefen

internal suspend fun PodcastCreatorActivity.runPublishEpisode(podcast: Podcast, episode: Episode) {
    try {
        repository.publishEpisode(podcast.id, episode.id)
        toast("Episode published.")
        refreshEpisodeManager(podcast.id)
    } catch (e: Exception) {
        showError(e.message ?: "Unable to publish episode.")
    }
}
