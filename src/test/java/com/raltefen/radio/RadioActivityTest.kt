package com.raltefen.radio

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.raltefen.NowPlayingActivity
import com.raltefen.R
import com.raltefen.RadioActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadioActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @org.junit.After fun end() = stopRadioService()

    private fun open(extra: String, value: String): Pair<com.raltefen.RadioPlaybackService, RadioActivity> {
        TestApp.start()
        val service = bindRadioService()
        return service to Robolectric.buildActivity(RadioActivity::class.java, Intent(app, RadioActivity::class.java).putExtra(extra, value)).setup().get()
    }

    @Test
    fun listsACategoryPlaysAndPausesAStationAndOpensNowPlaying() {
        val (service, screen) = open("FILTER_CATEGORY", "live radio")
        val root = screen.window.decorView
        val shown = texts(root)
        assertTrue(shown.containsAll(listOf("MFAH Hip-Hop Live", "MFAH Global Sounds", "MFAH R&B Live")))
        assertTrue("MFAH Flagship Radio" !in shown)

        // The second card's button starts that station in the radio service.
        val play = arrayListOf<android.view.View>().also { root.findViewsWithText(it, "PLAY", android.view.View.FIND_VIEWS_WITH_TEXT) }.filterIsInstance<Button>()
        settle { service.sessions.single().connectedControllers.isNotEmpty() }
        play[1].performClick()
        settle { service.player.playWhenReady }
        val item = service.player.currentMediaItem!!
        assertEquals("3", item.mediaId)
        assertEquals("https://i.ibb.co/vX1Z3S3/mfah-global.png", item.mediaMetadata.artworkUri.toString())
        // On air the card reads NOW PLAYING and the button STOP; STOP pauses the station. Robolectric's AudioTrack
        // takes what it is given at once, so on air lasts a few clock milliseconds before the stream refills: 1 ms steps.
        TestApp.settle(stepMs = 1) { "NOW PLAYING: MFAH Global Sounds" in texts(root) && play[1].text.toString() == "STOP" }
        play[1].performClick()
        settle { !service.player.playWhenReady }
        settle { "PAUSED: MFAH Global Sounds" in texts(root) }

        // The now-playing card opens the now-playing screen, which drives the same session.
        find(root, "PAUSED: MFAH Global Sounds")!!.performClick()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(NowPlayingActivity::class.java.name, next.component!!.className)
        val nowPlaying = Robolectric.buildActivity(NowPlayingActivity::class.java, next).setup().get()
        val status = nowPlaying.findViewById<TextView>(R.id.statusText)
        // Paused on a live stream reads PAUSED, or BUFFERING while the stream refills; PLAY resumes it.
        settle { status.text.toString() in setOf("PAUSED", "BUFFERING") }
        assertEquals("MFAH Global Sounds", nowPlaying.findViewById<TextView>(R.id.stationTitle).text.toString())
        nowPlaying.findViewById<Button>(R.id.playButton).performClick()
        settle { service.player.playWhenReady }

        // With every station listed, the recommendations button still shows below the list.
        val all = Robolectric.buildActivity(RadioActivity::class.java).setup().get(); TestApp.idle()
        val ask = find(all.window.decorView, "ASK MFAH AI FOR RECOMMENDATIONS")!!
        val at = IntArray(2).also(ask::getLocationInWindow)
        assertTrue(ask.height > 0 && at[1] + ask.height <= all.window.decorView.height)
    }
}
