/*
 * Robolectric tests of the TV guide: each test calls TestApp.start(), opens MFAHTVGuideActivity
 * (optionally with a query extra), then finds views by their text and clicks them. The first test
 * checks that an unverified channel's dialog offers no neutral watch button. It then follows a
 * verified channel from its neutral button through VideoPortalActivity to CatalogPlaybackActivity,
 * whose queue must hold exactly one id. The second test checks that the query filters channels and
 * that demo data offers no playback.
 */
package com.raltefen.video

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import com.raltefen.CatalogPlaybackActivity
import com.raltefen.TestApp
import com.raltefen.VideoPortalActivity
import com.raltefen.tvguide.MFAHTVGuideActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TvGuideTest {
    /**
     * Sets the guide class on the given intent so that a caller's extras survive, then runs the
     * activity through its full setup.
     */
    private fun launch(intent: Intent = Intent()) = Robolectric.buildActivity(MFAHTVGuideActivity::class.java,
        intent.setClass(RuntimeEnvironment.getApplication(), MFAHTVGuideActivity::class.java)).setup().get()

    @Test
    fun guideMergesTheNetworkScheduleSearchesAndWatchesOnlyAVerifiedChannel() {
        TestApp.start()
        val guide = launch()
        // The live schedule arrives asynchronously, so the test waits (20 seconds by settle's
        // default) until the live title is shown.
        settle { "MFAH TV Live" in guide.shown() }
        assertTrue(guide.shown().containsAll(listOf("MFAH Network One", "AWS LIVE SCHEDULE CONNECTED — playback separately verified")))

        click(guide.window.decorView, "MFAH News")
        val unverified = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(unverified.getButton(DialogInterface.BUTTON_NEUTRAL)?.isShown == true)
        unverified.dismiss()

        click(guide.window.decorView, "MFAH Network One")
        val verified = ShadowDialog.getLatestDialog() as AlertDialog
        verified.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // Idling lets the click's work finish before the started intent is read.
        TestApp.idle()
        val portal = started()
        assertEquals(VideoPortalActivity::class.java.name, portal.component!!.className)
        assertEquals("mfah-1", portal.getStringExtra("TV_CHANNEL_ID"))
        // Setting up the portal with that intent is what starts the player, which is then read
        // back as the next started activity.
        Robolectric.buildActivity(VideoPortalActivity::class.java, portal).setup()
        val player = started()
        assertEquals(CatalogPlaybackActivity::class.java.name, player.component!!.className)
        assertEquals(listOf("tv:mfah-1"), player.queueIds())
    }

    @Test
    fun searchNarrowsTheChannelsAndDemoModeOffersNoPlayback() {
        TestApp.start()
        val guide = launch(Intent().putExtra("MFAH_TV_GUIDE_QUERY", "houston"))
        assertTrue("WMFA Houston" in guide.shown())
        assertFalse("MFAH Network One" in guide.shown())

        click(guide.window.decorView, "Preview guide with clearly labeled demo data")
        assertTrue("DEMO ONLY — sample schedules, no streams" in guide.shown())
        click(guide.window.decorView, "MFAH Demo Local")
        assertEquals(null, (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL)?.takeIf { it.isShown })
    }
}
