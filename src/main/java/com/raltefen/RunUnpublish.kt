/*
 * Unpublishes a podcast by id, then returns to the show list; failures show an error message.
 */
package com.raltefen

internal suspend fun PodcastCreatorActivity.runUnpublish(podcast: Podcast) {
    try {
        repository.unpublishPodcast(podcast.id)
        toast("Show unpublished.")
        showMyShows()
    } catch (e: Exception) {
        showError(e.message ?: "Unable to unpublish show.")
    }
}
