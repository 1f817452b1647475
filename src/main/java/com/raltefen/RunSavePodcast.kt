/*
 * Saves a podcast and returns to the show list, showing the exception's message or a fallback if
 * any step throws.
 */
package com.raltefen

internal suspend fun PodcastCreatorActivity.runSavePodcast(existingPodcast: Podcast?, podcast: Podcast) {
    try {
        // A null existingPodcast means a new show, so it is created; otherwise it is updated.
        if (existingPodcast == null) {
            repository.createPodcast(podcast)
            toast("Podcast created.")
        } else {
            repository.updatePodcast(podcast)
            toast("Podcast updated.")
        }
        showMyShows()
    } catch (e: Exception) {
        showError(e.message ?: "Unable to save podcast.")
    }
}
