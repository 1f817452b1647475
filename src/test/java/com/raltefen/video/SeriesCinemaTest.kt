/*
 * Robolectric tests of the series and cinema screens over CreatorFixtures' built-in sitcoms and
 * films, plus creator films read from Firestore. An episode or film with a source must start
 * CatalogPlaybackActivity with a queue of string ids, and an episode without one must be refused
 * with a SOURCE_UNAVAILABLE toast. Creator films must also be published to appear, as the
 * under-review one shows.
 */
package com.raltefen.video

import android.content.Intent
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.CatalogPlaybackActivity
import com.raltefen.CinemaActivity
import com.raltefen.CreatorFixtures
import com.raltefen.SeriesDetailActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SeriesCinemaTest {
    /**
     * Opens the detail screen for a series, given its id as an Int extra.
     */
    private fun series(id: Int) = Robolectric.buildActivity(SeriesDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SeriesDetailActivity::class.java).putExtra("SERIES_ID", id)).setup().get()

    @Test
    fun seriesScreenPlaysAnEpisodeWithASourceAndRefusesOneWithout() {
        TestApp.start()
        // The fixture ids are pinned, so the series looked up by id below are known to exist.
        assertEquals(listOf(800, 870, 880, 890, 895, 900, 910, 920, 930, 940), CreatorFixtures.sitcomFixtures.map { it.id })
        val goodTimes = series(890)
        TestApp.idle()
        // The episode clicked is the first episode of the first season of series 890.
        val first = CreatorFixtures.sitcomFixtures.first { it.id == 890 }.seasons.first().episodes.first()
        assertTrue("Good Times" in goodTimes.shown())
        click(goodTimes.window.decorView, "S1 E1: ${first.title}")
        val player = started()
        assertEquals(CatalogPlaybackActivity::class.java.name, player.component!!.className)
        // The queue id is built as "episode:", then the series id, a colon, and the episode id.
        // The index extra picks that entry; the -1 default would throw.
        assertEquals("episode:890:${first.id}", player.queueIds()[player.getIntExtra("index", -1)])

        val allInTheFamily = series(895)
        TestApp.idle()
        val pilot = CreatorFixtures.sitcomFixtures.first { it.id == 895 }.seasons.first().episodes.first()
        click(allInTheFamily.window.decorView, "S1 E1: ${pilot.title}")
        // Series 895's first episode has no playable source, so it is refused with a toast instead
        // of opening the player.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SOURCE_UNAVAILABLE"))
    }

    @Test
    fun cinemaWatchesAFilmAndListsSitcomsBySeries() {
        TestApp.start()
        val app = RuntimeEnvironment.getApplication()
        // FILM_ID opens one film: its title must show and unrelated titles must not.
        val cinema = Robolectric.buildActivity(CinemaActivity::class.java, Intent(app, CinemaActivity::class.java).putExtra("FILM_ID", 950)).setup().get()
        assertTrue("The Fifth Element" in cinema.shown() && "Uncle P" !in cinema.shown())
        click(cinema.window.decorView, "WATCH MOVIE")
        // Watching the film starts a queue of exactly one entry, "film:950".
        assertEquals(listOf("film:950"), started().queueIds())

        // The SITCOMS filter lists series, and VIEW SERIES opens the series screen.
        val sitcoms = Robolectric.buildActivity(CinemaActivity::class.java, Intent(app, CinemaActivity::class.java).putExtra("FILTER", "SITCOMS")).setup().get()
        assertTrue(sitcoms.shown().containsAll(listOf("Good Times", "The Golden Girls")))
        click(sitcoms.window.decorView, "VIEW SERIES")
        assertEquals(SeriesDetailActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun cinemaAddsOnlyApprovedRightsVerifiedCreatorFilms() {
        TestApp.start()
        // Writes a creator film that is approved, rights-verified and streamable, so only status
        // differs between the two calls below. The id is a Long field and also the document id as
        // a string.
        fun film(id: Long, title: String, status: String) = FirebaseFirestore.getInstance().collection("creatorCinema").document("$id").set(mapOf(
            "id" to id, "kind" to "MOVIE", "isPublished" to true, "status" to status, "moderationStatus" to "APPROVED",
            "rightsVerified" to true, "streamAllowed" to true, "metadata" to mapOf("title" to title), "assets" to mapOf("media" to "https://media.example/$id.mp4")))
        film(1_000_001, "Harbour Nights", "PUBLISHED")
        film(1_000_002, "Unfinished Cut", "UNDER_REVIEW")
        TestApp.idle()
        val cinema = Robolectric.buildActivity(CinemaActivity::class.java).setup().get()
        settle { "Harbour Nights" in cinema.shown() }
        // Only the published film joins the built-in catalog; the one still under review stays
        // hidden.
        assertTrue("The Fifth Element" in cinema.shown() && "Unfinished Cut" !in cinema.shown())
    }
}
