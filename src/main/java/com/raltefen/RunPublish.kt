/*
 * Republishes a podcast by id, then returns to the show list; failures show an error message.
 */
package com.raltefen

internal suspend fun PodcastCreatorActivity.runPublish(podcast: Podcast) {
    try {
        repository.republishPodcast(podcast.id)
        toast("Show published.")
        showMyShows()
    } catch (e: Exception) {
        showError(e.message ?: "Unable to publish show.")
    }
}
