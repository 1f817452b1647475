/*
 * Drives the listening-room screens and ListeningRoomRepository after TestApp.start, and checks
 * both what the screens show and the documents written under rooms/<id>. setUp signs up two users,
 * and because creating an account signs that user in, the host stays signed in afterwards, so
 * rooms made by createRoom belong to the host. Tests switch to the guest with signIn before
 * opening a room as that user. Tests that need both viewpoints open the same room twice in one
 * process, and host actions are answered with choose, which acts on the newest dialog.
 */
package com.raltefen.rooms

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.widget.Spinner
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.CallActivity
import com.raltefen.CreateListeningRoomActivity
import com.raltefen.ListenRoomActivity
import com.raltefen.ListeningRoomRepository
import com.raltefen.MFAHRoomSpeakerController
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListeningRoomTest {
    private val db get() = FirebaseFirestore.getInstance()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Uids of the two signed-up users; documents such as participants/<uid>, attendance/<uid> and
     * speakerStates/<uid> are keyed by them.
     */
    private lateinit var guest: String
    private lateinit var host: String

    @Before fun setUp() {
        TestApp.start()
        guest = signUp("guest@example.com")
        host = signUp("host@example.com")
    }

    /**
     * Creates the room through the repository and skips the create screen; the callback's second
     * argument is the new room id, and the test polls until the callback has stored it.
     */
    private fun createRoom(): String {
        var id = ""
        ListeningRoomRepository().createRoom("Jazz Night", "Late sets", "Sam", "Friday 8pm", "Bring headphones") { _, room -> id = room }
        waitUntil { id.isNotEmpty() }
        return id
    }

    /**
     * Opens the room screen for roomId with fixed title, host and topic extras; other details,
     * such as the time and the note, must come from the stored room.
     */
    private fun open(roomId: String) = Robolectric.buildActivity(ListenRoomActivity::class.java,
        Intent().putExtra("roomId", roomId).putExtra("roomTitle", "Jazz Night").putExtra("roomHost", "Sam").putExtra("roomTopic", "Late sets")).setup().get()

    @Test fun createRoomStoresRoomSpeakersAndInvitesThenSharesAndOpensIt() {
        val a = Robolectric.buildActivity(CreateListeningRoomActivity::class.java).setup().get()
        // Waits for the screen to pre-fill the host name before any field is edited.
        waitUntil { a.field("Host name").text.isNotEmpty() }
        a.field("Room title").setText("Jazz Night")
        a.field("What is this room/event about?").setText("Late sets")
        a.field("Host name").setText("Sam")
        // Blank entries are dropped, so "Ann, ,Bo," stores exactly the speakers Ann and Bo.
        a.field("Speakers, separated by commas").setText("Ann, ,Bo,")
        // Each invite is classified by its form, as the final assert shows: the email goes via
        // email with an empty phone, "555 1234" goes via text with itself as the phone, and "Bo 2"
        // becomes a friend invite.
        a.field("Invite names, phones, or emails separated by commas").setText("guest2@example.com, 555 1234, Bo 2")
        a.field("Room Password (optional)").setText("open sesame")
        (a.findViewById<android.view.View>(android.R.id.content).descendants().filterIsInstance<Spinner>()[1]).setSelection(2)
        // Choosing index 2 in the second Spinner is what yields the "18+" age group asserted
        // below.
        a.tap("CREATE LIVE EVENT ROOM")
        waitUntil { a.isFinishing }
        // started() lists intents oldest first, so the room screen was started before the share
        // chooser.
        val (room, chooser) = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(ListenRoomActivity::class.java.name, room.component!!.className)
        assertEquals("LIVE NOW", room.getStringExtra("roomTime"))
        assertEquals("18+", room.getStringExtra("roomAgeGroup"))
        val roomId = room.getStringExtra("roomId")!!
        val doc = doc("rooms/$roomId")
        assertEquals("Jazz Night", doc.getString("roomName"))
        assertEquals(host, doc.getString("creatorId"))
        assertEquals("18+", doc.getString("ageGroup"))
        // The stored password is non-empty, yet it does not contain the typed phrase.
        assertTrue(doc.getString("password")!!.let { it.isNotEmpty() && "open sesame" !in it })
        assertEquals(listOf("Ann", "Bo"), db.collection("rooms/$roomId/speakers").get().done().documents.mapNotNull { it.getString("name") }.sorted())
        assertEquals(mapOf("guest2@example.com" to listOf("", "email"), "555 1234" to listOf("555 1234", "text"), "Bo 2" to listOf("", "friend")),
            db.collection("rooms/$roomId/invites").get().done().documents.associate { it.getString("recipientName") to listOf(it.getString("recipientPhone"), it.getString("sentVia")) })
    }

    @Test fun createRoomNeedsTitleTopicAndHost() {
        val a = Robolectric.buildActivity(CreateListeningRoomActivity::class.java).setup().get()
        waitUntil { a.field("Host name").text.isNotEmpty() }
        // Title and topic are still empty, so the tap only shows a toast and writes no room.
        a.tap("CREATE LIVE EVENT ROOM")
        settle()
        assertEquals("Room title, topic, and host are required", ShadowToast.getTextOfLatestToast())
        assertTrue(db.collection("rooms").get().done().isEmpty)
    }

    @Test fun contactPickerAppendsTheTickedNumbersToTheInvites() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Two contact rows, with Bo second, so picker item 1 is Bo.
        val contacts = MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(arrayOf("Ann", "5550101")); addRow(arrayOf("Bo", "5550102")) }
        // The stub provider returns the same cursor for every query, whatever the URI, projection
        // or selection.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = contacts
            override fun getType(uri: Uri) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
        })
        val a = Robolectric.buildActivity(CreateListeningRoomActivity::class.java).setup().get()
        a.field("Invite names, phones, or emails separated by commas").setText("guest@example.com")
        a.tap("📁 PICK FROM CONTACTS")
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        // Ticks item 1 (Bo, 5550102), then confirms with the positive button.
        picker.listView.performItemClick(picker.listView, 1, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // The picked number is appended after the existing text, separated by ", ".
        assertEquals("guest@example.com, 5550102", a.field("Invite names, phones, or emails separated by commas").text.toString())
    }

    @Test fun openingARoomShowsItsDetailsJoinsItAndAcceptsMyInvite() {
        val roomId = createRoom()
        // The guest is invited by email before opening the room, so opening it can mark the invite
        // accepted.
        ListeningRoomRepository().saveInvite(roomId, "Guest", "", "guest@example.com", "email") {}
        signIn("guest@example.com")
        val a = open(roomId)
        // The time and the note are not among the extras, so seeing them shows that the stored
        // room was loaded.
        waitUntil { a.texts().contains("Friday 8pm") }
        assertTrue(a.texts().contains("Bring headphones"))
        // Opening the room as the guest writes a participant entry and an attendance record, both
        // keyed by the guest uid.
        assertTrue(doc("rooms/$roomId/participants/$guest").exists())
        assertEquals(guest, doc("rooms/$roomId/attendance/$guest").getString("userId"))
        assertEquals("accepted", db.collection("rooms/$roomId/invites").get().done().documents.single().getString("status"))
        // Finishes the activity and pumps the looper so its teardown runs before the test ends.
        a.finish()
        settle()
    }

    @Test fun hostInvitesAMemberToTheStageAndTheMemberAccepts() {
        val roomId = createRoom()
        // The guest opens the room first so that the host can pick the guest as a member; "MFAH
        // Member" is the label that member appears under.
        signIn("guest@example.com")
        val guestRoom = open(roomId)
        signIn("host@example.com")
        val hostRoom = open(roomId)
        hostRoom.tap("HOST CONTROLS")
        // Three dialogs answered in turn: the host action, the member, then the send button; once
        // sent, the invitation is pending.
        choose("Add Room Member to Stage")
        choose("MFAH Member")
        choose("SEND INVITATION")
        assertEquals("pending", doc("rooms/$roomId/speakerStates/$guest").getString("invitationStatus"))
        // The accept dialog is now the newest one; accepting makes the guest a speaker who starts
        // self-muted.
        choose("ACCEPT")
        val state = doc("rooms/$roomId/speakerStates/$guest")
        assertEquals("speaker", state.getString("role"))
        assertEquals(true, state.getBoolean("selfMuted"))
        // The guest's own screen picks up the new role without being reopened.
        waitUntil { guestRoom.texts().contains("MFAH Member — SPEAKER") }
        assertTrue(hostRoom.texts().contains("MFAH Member — SPEAKER"))
    }

    @Test fun hostStartsTheRoomCallAndAnInvitedMemberJoinsIt() {
        val roomId = createRoom()
        ListeningRoomRepository().saveInvite(roomId, "Guest", "", "guest@example.com", "email") {}
        // The host is still signed in from setUp and starts the call.
        open(roomId).tap("START VOICE ROOM CALL")
        var intents = listOf<Intent>()
        // Each started() call empties the queue, so the results are collected until the start
        // intent shows up.
        waitUntil { intents = intents + started(); intents.isNotEmpty() }
        val start = intents.single()
        assertEquals(CallActivity::class.java.name, start.component!!.className)
        assertEquals(roomId, start.getStringExtra("ROOM_GROUP_ID"))
        assertTrue(start.getBooleanExtra("IS_CALLER", false) && start.getBooleanExtra("IS_GROUP", false))
        // Kept to check that the guest later joins this same call.
        val callId = start.getStringExtra("ROOM_ID")!!

        signIn("guest@example.com")
        val a = open(roomId)
        // Waits for the guest's participant entry before tapping join.
        waitUntil { doc("rooms/$roomId/participants/$guest").exists() }
        a.tap("JOIN LIVE ROOM CALL")
        intents = listOf()
        waitUntil { intents = intents + started(); intents.isNotEmpty() }
        assertEquals(callId, intents.single().getStringExtra("ROOM_ID"))
        assertFalse(intents.single().getBooleanExtra("IS_CALLER", true))
        // Joining adds the guest to the call's joinedUids, and moves the earlier invite to
        // "attended".
        assertTrue(guest in (doc("calls/$callId").get("joinedUids") as List<*>))
        assertEquals("attended", db.collection("rooms/$roomId/invites").get().done().documents.single().getString("status"))
    }

    @Test fun leadHostSeatMovesOnlyToACoHostAndOnlyFromTheLeadHost() {
        val roomId = createRoom()
        signIn("guest@example.com")
        open(roomId)
        signIn("host@example.com")
        val a = open(roomId)
        a.tap("HOST CONTROLS")
        // The guest is made a co-host first, which is what allows the seat to be transferred.
        choose("Add / Remove Co-Host")
        choose("MFAH Member — MAKE CO-HOST")
        choose("ADD CO-HOST")
        a.tap("HOST CONTROLS")
        choose("Transfer Host Seat")
        choose("MFAH Member")
        // After the transfer, the guest holds activeHostId.
        assertEquals(guest, doc("rooms/$roomId").getString("activeHostId"))
        // The former host, still signed in, tries again through the controller; the refusal comes
        // back as the toast below.
        MFAHRoomSpeakerController(a, roomId).transferHostSeat()
        choose("MFAH Member")
        assertEquals("Host transfer failed: You are no longer the lead host", ShadowToast.getTextOfLatestToast())
    }

    @Test fun micRulesKeepTheAudienceAndMutedRoomsQuiet() {
        val roomId = createRoom()
        signIn("guest@example.com")
        val a = open(roomId)
        // As a plain audience member the guest cannot unmute, and no speaker state is written.
        a.tap("MY MIC: MUTE / UNMUTE")
        settle()
        assertEquals("Microphone is restricted. Ask the host to bring you on stage.", ShadowToast.getTextOfLatestToast())
        assertFalse(doc("rooms/$roomId/speakerStates/$guest").exists())

        // Makes the guest a self-muted speaker and mutes the whole room; while muteAll is set, the
        // tap leaves selfMuted true.
        db.collection("rooms/$roomId/speakerStates").document(guest).set(mapOf("role" to "speaker", "selfMuted" to true)).done()
        db.collection("rooms").document(roomId).update("muteAll", true).done()
        a.tap("MY MIC: MUTE / UNMUTE")
        settle()
        assertEquals(true, doc("rooms/$roomId/speakerStates/$guest").getBoolean("selfMuted"))

        // Once muteAll is cleared, the same tap turns selfMuted to false.
        db.collection("rooms").document(roomId).update("muteAll", false).done()
        a.tap("MY MIC: MUTE / UNMUTE")
        waitUntil { doc("rooms/$roomId/speakerStates/$guest").getBoolean("selfMuted") == false }
        assertEquals(false, doc("rooms/$roomId/speakerStates/$guest").getBoolean("selfMuted"))
    }
}
