/*
 * Drives the rooms welcome screen, the organizer application form and the conference control desk
 * through their visible labels. Each test starts the app and signs up an organizer whose uid keys
 * the application document. The application test checks that submission is refused, and nothing is
 * stored, until the policy checkbox is ticked; it then reads the stored fields back. The desk test
 * checks that duplicate names are refused and that only one speaking turn runs at a time.
 */
package com.raltefen.rooms

import android.widget.CheckBox
import com.raltefen.CreateListeningRoomActivity
import com.raltefen.MfahConferenceApplicationActivity
import com.raltefen.MfahConferenceControlDeskActivity
import com.raltefen.MfahConferencePolicyDraft
import com.raltefen.MfahRoomsWelcomeActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConferenceTest {
    /**
     * Set by setUp; the organizer application is stored at conference_applications/<uid>.
     */
    private lateinit var uid: String

    @Before fun setUp() {
        TestApp.start()
        uid = signUp("organizer@example.com")
    }

    @Test fun welcomeOpensRoomCreationAndTheConferenceApplication() {
        val a = Robolectric.buildActivity(MfahRoomsWelcomeActivity::class.java).setup().get()
        // Both tiles are tapped on the same screen, and started() returns their intents oldest
        // first, so the expected list follows the tap order.
        a.tap("PRIVATE ROOMS — EXECUTIVE SUITE")
        a.tap("PREMIUM CONFERENCE — GRAND STAGE")
        assertEquals(listOf(CreateListeningRoomActivity::class.java.name, MfahConferenceApplicationActivity::class.java.name), started().map { it.component!!.className })
    }

    @Test fun organizerApplicationIsStoredForReviewAfterThePolicyDraftIsRead() {
        val a = Robolectric.buildActivity(MfahConferenceApplicationActivity::class.java).setup().get()
        // Each field gets "x " plus its own hint, so a stored value such as "x Legal name" shows
        // which field it came from.
        listOf("Legal name", "Primary contact (name and email)", "Business phone / address", "Event location", "Event date", "Advertised services", "Ticket description")
            .forEach { a.field(it).setText("x $it") }
        a.tap("SUBMIT ORGANIZER APPLICATION")
        // This first tap happens before the checkbox is ticked.
        assertEquals("Read the policy review draft first", ShadowToast.getTextOfLatestToast())
        assertFalse(doc("conference_applications/$uid").exists())
        // The form has a single CheckBox, and ticking it is what lets the second submit through.
        a.findViewById<android.view.View>(android.R.id.content).descendants().filterIsInstance<CheckBox>().single().isChecked = true
        a.tap("SUBMIT ORGANIZER APPLICATION")
        // The write is asynchronous, so the test waits for the on-screen confirmation before it
        // reads the document.
        waitUntil { a.texts().contains("Submitted for review") }
        val application = doc("conference_applications/$uid")
        assertEquals("submitted", application.getString("status"))
        assertEquals(MfahConferencePolicyDraft.VERSION, application.getString("policyVersion"))
        assertEquals("x Legal name", application.getString("legalName"))
        a.tap("OPEN CONFERENCE CONTROL DESK")
        assertEquals(MfahConferenceControlDeskActivity::class.java.name, started().single().component!!.className)
    }

    @Test fun controlDeskRehearsesOneSpeakingTurnAtATime() {
        val a = Robolectric.buildActivity(MfahConferenceControlDeskActivity::class.java).setup().get()
        // "ann" matches "Ann" regardless of case and is refused, so its toast is the latest one;
        // only Ann and Bo remain, which gives the count of 2 checked below.
        listOf("Ann", "ann", "Bo").forEach { a.field("Enter a rehearsal participant name").setText(it); a.tap("ADD REHEARSAL PARTICIPANT") }
        assertEquals("That name is already listed", ShadowToast.getTextOfLatestToast())
        a.tap("REQUEST HAND - Ann"); a.tap("REQUEST HAND - Bo")
        a.tap("GRANT REHEARSAL TURN - Ann")
        // Bo's grant is refused while Ann still holds the turn.
        a.tap("GRANT REHEARSAL TURN - Bo")
        assertEquals("End the current speaking turn first", ShadowToast.getTextOfLatestToast())
        assertTrue(a.texts().contains("Ann  |  SPEAKING TURN (LOCAL)"))
        assertTrue(a.texts().contains("Local names: 2"))
    }
}
