/*
 * Tests the phone hub screens through the labels and hints of their code-built views. One test
 * checks that the center's store and eFax entries start the right activities. One opens SMS
 * threads from the inbox and watches the thread refuse a contact number and then a line removed
 * from PhoneLinesApi. One activates the calling number once, checks the value stored in Firestore,
 * and then, signed in as a friend, sees the phone book hide the number until the owner shares it.
 */
package com.raltefen.phone

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import android.widget.Switch
import android.widget.TextView
import com.raltefen.CallPrivacyActivity
import com.raltefen.MFAHPhoneBookActivity
import com.raltefen.MessagesActivity
import com.raltefen.MessagesInboxActivity
import com.raltefen.MfahFaxActivity
import com.raltefen.MfahNumberActivationActivity
import com.raltefen.MfahNumberRepository
import com.raltefen.MfahPhoneCenterActivity
import com.raltefen.MfahPhoneStoreActivity
import com.raltefen.TestApp
import com.raltefen.phone.PhoneKit.find
import com.raltefen.phone.PhoneKit.waitFor
import com.raltefen.phone.PhoneKit.waitToast
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.PhoneLinesApi
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MfahPhoneCenterTest {
    @Test
    fun phoneCenterShowsNumberAndLinesAndOpensThePhoneServices() {
        TestApp.start()
        PhoneKit.signIn()
        val center = Robolectric.buildActivity(MfahPhoneCenterActivity::class.java).setup().get()
        // `text` matches within a single TextView, so both lines must be shown together in one
        // view.
        waitFor(center, "Calling number: not activated\nNo phone lines yet")
        find(center, "PHONE STORE").performClick()
        assertEquals(MfahPhoneStoreActivity::class.java.name, shadowOf(center).nextStartedActivity.component!!.className)
        find(center, "eFAX CENTER").performClick()
        // Each `nextStartedActivity` read removes that intent, so this assertion checks the intent
        // from the eFax click.
        assertEquals(MfahFaxActivity::class.java.name, shadowOf(center).nextStartedActivity.component!!.className)
    }

    @Test
    fun smsThreadShowsWhatThePhoneLinesServerRefusesOnItsRefresh() {
        TestApp.start()
        val uid = PhoneKit.signIn()
        // The member gets one active phone_basic line, the number a thread sends from.
        PhoneLinesApi.lines[uid] = mutableListOf(JSONObject().put("id", "l1").put("phoneNumber", "+18165550101").put("plan", "phone_basic").put("status", "active"))
        val inbox = Robolectric.buildActivity(MessagesInboxActivity::class.java).setup().get()
        // Opens a thread the way a user does: new-message dialog, contact number, OK. It then
        // builds MessagesActivity from the intent the inbox started.
        fun thread(contact: String): MessagesActivity {
            find(inbox, "NEW SMS / PSTN MESSAGE").performClick()
            // The dialog may appear only after asynchronous work, so the test waits until it is
            // showing.
            waitFor("contact dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            PhoneKit.text(dialog.window!!.decorView, "Contact Phone Number")!!.setText(contact)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestApp.idle()
            return Robolectric.buildActivity(MessagesActivity::class.java, shadowOf(inbox).nextStartedActivity).setup().get()
        }
        thread("555-0142")
        // "555-0142" has seven digits, so the thread refuses it as not a full number.
        waitToast("SMS Failed: Enter a full phone number.")

        // A ten-digit number opens a thread that starts with no history.
        waitFor(thread("816-555-0199"), "No SMS history.")
        PhoneLinesApi.lines.remove(uid)
        // Removing the line and advancing the main looper clock by ten seconds lets scheduled
        // refresh work run against the changed server record.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // `showedToast` matches any toast shown so far, not just the latest.
        waitFor("refusal") { ShadowToast.showedToast("SMS Failed: That number is not one of your lines.") }
    }

    @Test
    fun callingNumberIsActivatedOnceAndFriendsSeeItOnlyWhenShared() {
        TestApp.start()
        val me = PhoneKit.signIn()
        val activation = Robolectric.buildActivity(MfahNumberActivationActivity::class.java).setup().get()
        waitFor(activation, "Not activated yet.")
        find(activation, "GET MY MFAH CALLING NUMBER").performClick()
        waitFor(activation, "Your number: MFAH ")
        // The shown value keeps its "MFAH " prefix, for example "MFAH 816-555-0101".
        val number = PhoneKit.find(activation, "Your number: ").text.toString().removePrefix("Your number: ")
        assertTrue(number, Regex("MFAH \\d{3}-\\d{3}-\\d{4}").matches(number))
        val db = FirebaseFirestore.getInstance()
        // The stored field may be in another form; `display` must turn it into exactly what the
        // screen shows.
        val stored = db.collection("users").document(me).get().also { TestApp.idle() }.result.getString("mfahNumber")!!
        assertEquals(number, MfahNumberRepository.display(stored))
        // Once activated, the button is disabled, so a second number cannot be requested.
        assertFalse(find(activation, "GET MY MFAH CALLING NUMBER").isEnabled)

        val privacy = Robolectric.buildActivity(CallPrivacyActivity::class.java).setup().get()
        waitFor(privacy, "Calling number: $number")
        val share = find(privacy, "Share my MFAH number with friends") as Switch
        // The switch is usable only after the privacy screen has loaded its state.
        waitFor("switch enabled") { share.isEnabled }
        // The owner's profile gets a display name that the friend's phone book can show.
        db.collection("users").document(me).set(mapOf("displayName" to "Ada"), SetOptions.merge())

        // A friend's phone book hides the number until it is shared.
        FirebaseAuth.getInstance().signOut()
        val friend = PhoneKit.signIn("friend@example.com")
        // The friend lists the owner under the owner's uid.
        db.collection("users").document(friend).collection("friends").document(me).set(mapOf("displayName" to "Ada"))
        TestApp.idle()
        val book = Robolectric.buildActivity(MFAHPhoneBookActivity::class.java).setup().get()
        // Sharing is still off, so the phone book shows "Number not shared".
        waitFor(book, "Number not shared")
        assertTrue(PhoneKit.shows(book, "Ada"))
        // Two quick changes to the friends list still show each friend once, in list order.
        val friends = db.collection("users").document(friend).collection("friends")
        // Two writes are made with no idle between them.
        friends.document(me).set(mapOf("displayName" to "Ada L")); friends.document("bo").set(mapOf("displayName" to "Bo"))
        TestApp.idle()
        // Only rows reading exactly "Ada" or "Bo" are kept, so a row titled "Ada L" would not
        // count. The check passes when each name appears once, ordered as the two document ids
        // sort as strings.
        assertEquals(listOf(me to "Ada", "bo" to "Bo").sortedBy { it.first }.map { it.second },
            PhoneKit.views(book.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.filter { it == "Ada" || it == "Bo" })
        share.isChecked = true
        TestApp.idle()
        // A freshly built phone book must now show the owner's number.
        waitFor(Robolectric.buildActivity(MFAHPhoneBookActivity::class.java).setup().get(), number)
    }
}
