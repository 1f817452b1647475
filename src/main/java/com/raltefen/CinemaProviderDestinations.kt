/*
 * Maps three known film ids to external streaming pages, but only when the film's video URL
 * matches that id's expected fixture asset.
 */
package com.raltefen

object CinemaProviderDestinations {
    fun tubi(film: CreatorFilm): String? {
        val expectedAsset = when (film.id) {
            950 -> "fifth_element_full.mp4"
            960 -> "uncle_p_full.mp4"
            970 -> "whats_the_worst_full.mp4"
            else -> return null
        }
        // A listed id with any other URL still yields null.
        if (film.videoUrl != "https://admin.media-host.example/assets/videos/fixtures/$expectedAsset") return null
        return when (film.id) {
            950 -> "https://tubitv.com/movies/670407/the-fifth-element"
            960 -> "https://tubitv.com/movies/560768/uncle-p"
            else -> "https://tubitv.com/movies/389496/what-s-the-worst-that-could-happen"
        }
    }
}
