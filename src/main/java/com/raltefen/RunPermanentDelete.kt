/*
 * Deletes a whole podcast, then returns to the show list; any exception shows its message instead.
 */
package com.raltefen

internal suspend fun PodcastCreatorActivity.runPermanentDelete(podcast: Podcast) {
    try {
        repository.deletePodcast(podcast.id)
        toast("Podcast deleted.")
        showMyShows()
    } catch (e: Exception) {
        showError(e.message ?: "Unable to delete podcast.")
    }
}
