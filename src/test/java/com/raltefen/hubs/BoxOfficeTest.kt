/*
 * Tests the box office screen against BoxOfficeApi. Its events, promotions, tickets and receipts
 * lists are filled with JSONObjects before the activity opens. The tabs filter events by category,
 * and a running promotion replaces the default title and video. The tickets and receipts dialogs
 * require sign-in and list only rows whose uid matches the member. Results are read from the
 * screen text, from started intents and from the latest AlertDialog.
 */
package com.raltefen.hubs

import android.app.AlertDialog
import android.widget.VideoView
import com.raltefen.MFAHEntertainmentActivity
import com.raltefen.TestApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.BoxOfficeApi

@RunWith(RobolectricTestRunner::class)
class BoxOfficeTest {
    @Before fun start() {
        TestApp.start()
        // The lists are reached through BoxOfficeApi itself, not through an instance, so they
        // persist between tests. Clearing them here stops rows from an earlier test from showing
        // up.
        listOf(BoxOfficeApi.events, BoxOfficeApi.promotions, BoxOfficeApi.tickets, BoxOfficeApi.receipts).forEach { it.clear() }
    }

    private fun open() = Robolectric.buildActivity(MFAHEntertainmentActivity::class.java).setup().get()

    @Test
    fun eventsShowByTabAndOnlyPartnerEventsLinkOutToTickets() {
        BoxOfficeApi.events += JSONObject(mapOf("title" to "Summer Jam", "category" to "Concert", "source_type" to "partner", "purchase_url" to "https://partner-one.example/t/1", "starts_at" to "2027-07-01"))
        BoxOfficeApi.events += JSONObject(mapOf("title" to "Indie Film Night", "category" to "Film Festival", "source_type" to "partner", "purchase_url" to "http://partner-two.example/t/2", "starts_at" to "2027-08-01"))
        // A record with published false and no category must not be listed on any tab.
        BoxOfficeApi.events += JSONObject(mapOf("title" to "Draft Show", "published" to false))
        val activity = open()
        waitUntil { "Summer Jam" in activity.texts() }
        assertTrue("Indie Film Night" in activity.texts() && "Draft Show" !in activity.texts())

        // Movies shows the Film Festival event and Artist Spotlight shows the Concert one.
        // Checkout is not offered, only a coming-soon label.
        activity.tap("Movies")
        assertTrue("Indie Film Night" in activity.texts() && "Summer Jam" !in activity.texts())
        assertTrue("TICKET CHECKOUT COMING SOON" in activity.texts())
        activity.tap("Artist Spotlight")
        assertTrue("Summer Jam" in activity.texts() && "Indie Film Night" !in activity.texts())
        activity.tap("VIEW PARTNER TICKETS")
        // On the Artist Spotlight tab the partner button opens Summer Jam's purchase_url, which
        // arrives as the intent's data.
        assertEquals("https://partner-one.example/t/1", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun runningPromotionReplacesTheDefaultsWithItsTitleAndVideo() {
        BoxOfficeApi.promotions += JSONObject(mapOf("title" to "Festival Week", "video_url" to "https://cdn.example/festival.mp4"))
        val activity = open()
        waitUntil { "Festival Week" in activity.texts() }
        val video = activity.views().filterIsInstance<VideoView>().single()
        assertEquals("https://cdn.example/festival.mp4", shadowOf(video).videoURIString)
        activity.tap("PLAY PROMOTIONAL VIDEO")
        // The assertion runs straight after the tap, with no wait.
        assertTrue(video.isPlaying)
    }

    @Test
    fun ticketsAndReceiptsNeedSignInAndShowOnlyTheMembersOwn() {
        val activity = open()
        activity.tap("My Tickets")
        // While signed out, the tab shows an alert asking the member to sign in instead of listing
        // tickets.
        assertEquals("Sign in to your MFAH account to view My Tickets.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        val uid = signUp()
        BoxOfficeApi.tickets += JSONObject(mapOf("uid" to uid, "title" to "Summer Jam", "ticket_code" to "SJ-001", "status" to "valid"))
        // This ticket belongs to another uid, so its code must not appear in the member's dialog.
        BoxOfficeApi.tickets += JSONObject(mapOf("uid" to "someone-else", "title" to "Other", "ticket_code" to "XX-999"))
        BoxOfficeApi.receipts += JSONObject(mapOf("uid" to uid, "title" to "Summer Jam", "id" to "R-1", "total_cents" to 12345, "currency" to "usd"))
        activity.tap("My Tickets")
        val tickets = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        waitUntil { "SJ-001" in shadowOf(tickets).message }
        assertFalse(shadowOf(tickets).message.toString(), "XX-999" in shadowOf(tickets).message)
        tickets.dismiss()
        activity.tap("Receipts")
        val receipts = ShadowAlertDialog.getLatestAlertDialog()
        waitUntil { "Amount" in shadowOf(receipts).message }
        // total_cents 12345 with currency usd is expected to read USD 123.45, meaning the cents
        // are divided by 100 and the code is upper-cased.
        assertTrue(shadowOf(receipts).message.toString(), "Order: R-1" in shadowOf(receipts).message && "Amount: USD 123.45" in shadowOf(receipts).message)
    }
}
