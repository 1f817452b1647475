/*
 * Checks that RadioMetadataManager.saveSongPlayed and the radio service's stream metadata both
 * feed the song history that history() returns. The test calls the manager directly first, then
 * plays station 3 through radioBrowser() and waits for the songs its stream names.
 */
package com.raltefen.radio

import androidx.media3.common.MediaItem
import com.raltefen.RadioMetadataManager
import com.raltefen.RadioRepository
import com.raltefen.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioMetadataTest {
    @After fun end() = stopRadioService()

    @Test
    fun eachNewSongIsSavedOnceWithItsArtwork() {
        TestApp.start()
        // The stream title is split on " - ": the first part becomes the artist and the second the
        // title, and the fifth argument is stored as imageUrl.
        RadioMetadataManager.saveSongPlayed("2", "MFAH Hip-Hop Live", "s", "Kofi Mensah - Lagos Sunrise - MFAH Radio", "station.png")
        settle { history().size == 1 }
        val saved = history().single()
        assertEquals(listOf("Kofi Mensah", "Lagos Sunrise", "MFAH Hip-Hop Live", "station.png"),
            listOf(saved["artist"], saved["title"], saved["stationName"], saved["imageUrl"]))
        // artworkUrl comes from a song search whose base URL is read from a system property.
        assertEquals(System.getProperty("itunes.apple.com") + "/artwork/1004/600x600bb.png", saved["artworkUrl"])

        // A repeat of the song on air is not saved again; a song the search does not know keeps the stream's artwork.
        RadioMetadataManager.saveSongPlayed("2", "MFAH Hip-Hop Live", "s", "Kofi Mensah - Lagos Sunrise")
        // With no separator, the whole text is the title and the artist falls back to MFAH Radio.
        RadioMetadataManager.saveSongPlayed("2", "MFAH Hip-Hop Live", "s", "Unheard Song", null, "stream-art.png")
        settle { history().size == 2 }
        val second = history().first { it["title"] == "Unheard Song" }
        assertEquals(listOf("MFAH Radio", "stream-art.png"), listOf(second["artist"], second["artworkUrl"]))

        // A station on air in the radio service saves each song its stream names (ICY StreamTitle), with the song's artwork.
        val station = RadioRepository.stations.first { it.id == "3" }
        bindRadioService()
        radioBrowser().run { setMediaItem(MediaItem.Builder().setMediaId(station.id).setUri(station.streamUrl).build()); prepare(); play() }
        settle(40) { history().count { it["stationId"] == "3" } >= 2 }
        val artwork = System.getProperty("itunes.apple.com") + "/artwork/%d/600x600bb.png"
        // The entries are compared as a set, since the two songs may be saved in either order.
        assertEquals(setOf(listOf("Amara Blue", "Slow Burn", "MFAH Global Sounds", artwork.format(1005)), listOf("Nova Reyes", "Midnight Signal", "MFAH Global Sounds", artwork.format(1001))),
            history().filter { it["stationId"] == "3" }.map { listOf(it["artist"], it["title"], it["stationName"], it["artworkUrl"]) }.toSet())
    }
}
