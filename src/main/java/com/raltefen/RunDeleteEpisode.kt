/*
 * Deletes one episode, then reloads its podcast to reopen the episode manager, or shows the show
 * list if nothing comes back.
 */
package com.raltefen

internal suspend fun PodcastCreatorActivity.runDeleteEpisode(podcast: Podcast, episode: Episode) {
    try {
        repository.deleteEpisode(podcast.id, episode.id)
        toast("Episode deleted.")
        repository.getPodcast(podcast.id)?.let { showEpisodeManager(it) } ?: showMyShows()
    } catch (e: Exception) {
        showError(e.message ?: "Unable to delete episode.")
    }
}
