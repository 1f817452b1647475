/*
 * Robolectric tests of the profile screen, each starting from TestApp.start(). Each test signs in
 * through signIn, seeds or reads documents in the users and podcasts collections, and drives the
 * activity by clicking views found with WelcomeTest's view-tree helpers. It then reads the stored
 * user document back through user to check what the screens wrote. The three tests cover saving
 * your own profile, opening a creator profile passed in an extra, and the online flag that the
 * home and settings screens set and clear.
 */
package com.raltefen.start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Switch
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.MainActivity
import com.raltefen.Podcast
import com.raltefen.PodcastActivity
import com.raltefen.ProfileActivity
import com.raltefen.R
import com.raltefen.SettingsActivity
import com.raltefen.TestApp
import com.raltefen.start.WelcomeTest.Companion.view
import com.raltefen.start.WelcomeTest.Companion.views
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val users get() = FirebaseFirestore.getInstance().collection("users")

    /**
     * Every test begins from TestApp.start(); all Firebase calls in the helpers and tests come
     * after it.
     */
    @Before fun start() = TestApp.start()

    /**
     * Creates an account with a fixed password and returns its uid. The new user stays signed in,
     * and the own-profile save depends on that. idle runs before result is read because getResult
     * on an unfinished Task throws.
     */
    private fun signIn(email: String) =
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12").also { TestApp.idle() }.result.user!!.uid

    /**
     * Reads the document again on every call, so a later call sees writes made since the previous
     * one.
     */
    private fun user(uid: String) = users.document(uid).get().also { TestApp.idle() }.result

    @Test
    fun ownProfileShowsTheSyncedIdentityAndSavesNameAndVisibility() {
        // Signed out, the own profile opens and a save asks for a sign-in.
        val signedOut = Robolectric.buildActivity(ProfileActivity::class.java).setup().get(); TestApp.idle()
        // At this point no account exists yet, so the save must be refused with the sign-in
        // message rather than writing anything.
        view(signedOut, "SAVE CHANGES").performClick()
        assertTrue("Sign in to save your profile." in LaunchTest.texts(signedOut.window.decorView))
        // Signing in only now means the second ProfileActivity is the one that loads the synced
        // identity.
        val uid = signIn("fay@mfah.test")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get(); TestApp.idle()
        // The member ID is taken from the stored document rather than typed in, so the check on
        // the second field shows the screen displays the stored value.
        val memberId = user(uid).getString("mfahUserId")!!
        // Destructuring takes the first two EditText views in tree order, with the name first and
        // the member ID second; a layout that reorders them would swap these roles.
        val (name, id) = views(profile.window.decorView).filterIsInstance<EditText>()
        assertEquals(memberId, id.text.toString())
        name.setText("Fay Gee")
        // single() fails if the screen gains a second Switch. The click turns it on, which the
        // saved discoverable value of true confirms.
        views(profile.window.decorView).filterIsInstance<Switch>().single().performClick()
        // The picture area opens the picker; the picked photo is uploaded on save.
        val photo = File(RuntimeEnvironment.getApplication().filesDir, "me.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The picture area is found as the first FrameLayout in tree order that has a click
        // listener.
        views(profile.window.decorView).first { it is FrameLayout && it.hasOnClickListeners() }.performClick()
        // The click must have started an activity for result. The test answers that request itself
        // with a file Uri as the picked data.
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        view(profile, "SAVE CHANGES").performClick()
        // Saving finishes asynchronously, so the test settles on the success message before
        // reading the stored document.
        TestApp.settle { "Profile and photo saved." in LaunchTest.texts(profile.window.decorView) }
        val saved = user(uid)
        // displayNameLower must be the lowercase copy of the typed name, and the member ID must be
        // unchanged by the save.
        assertEquals(listOf("Fay Gee", "fay gee", true, memberId),
            listOf(saved.getString("displayName"), saved.getString("displayNameLower"), saved.getBoolean("discoverable"), saved.getString("mfahUserId")))
        // photoUrl is parsed as a Uri and its path is read straight from disk, so in this setup
        // the stored photo is a local file that must hold the same three bytes.
        assertTrue(File(Uri.parse(saved.getString("photoUrl")).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    }

    @Test
    fun creatorProfileShowsTheCreatorAndOpensTheirPublishedPodcast() {
        signIn("gus@mfah.test")
        // The creator document carries only a name and a member ID, which is enough for the header
        // of the creator profile.
        users.document("hal").set(mapOf("displayName" to "Hal Ives", "mfahUserId" to "MFAH-2026-123456"))
        val podcasts = FirebaseFirestore.getInstance().collection("podcasts")
        podcasts.document("p1").set(Podcast(creatorUid = "hal", title = "Live Wires", status = "PUBLISHED"))
        // This podcast sets no status, so it keeps the Podcast default and must stay off the
        // creator's list.
        podcasts.document("p2").set(Podcast(creatorUid = "hal", title = "Half Done"))
        // A single idle after the three writes lets them all complete before the screen loads.
        TestApp.idle()
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra(ProfileActivity.EXTRA_CREATOR_UID, "hal")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get(); TestApp.idle()
        val shown = LaunchTest.texts(profile.window.decorView)
        // The shown texts are passed as the failure message, so a missing entry prints everything
        // that was on screen.
        assertTrue(shown.toString(), shown.containsAll(listOf("CREATOR PROFILE", "Hal Ives", "MFAH-2026-123456", "Live Wires")))
        assertFalse(shown.contains("Half Done"))
        (view(profile, "Live Wires").parent.parent as View).performClick()
        // The click above goes to the grandparent of the title text, which is the row view in this
        // layout. The intent it starts is read here.
        val open = shadowOf(profile).nextStartedActivity
        assertEquals(PodcastActivity::class.java.name, open.component!!.className)
        // The title travels as SEARCH_QUERY and the Firestore document id as PODCAST_ID.
        assertEquals("Live Wires" to "p1", open.getStringExtra("SEARCH_QUERY") to open.getStringExtra("PODCAST_ID"))
    }

    @Test
    fun openingHomeMarksTheSignedInUserOnlineLeavingItOrLoggingOutOffline() {
        val uid = signIn("ida@mfah.test")
        // set replaces the whole document, so the online and lastSeen fields checked next can only
        // have come from the home screen.
        users.document(uid).set(mapOf("displayName" to "Ida", "displayNameLower" to "ida", "email" to "ida@mfah.test", "mfahUserId" to "MFAH-2026-654321"))
        // The controller is kept instead of calling get(), so the test can drive pause, stop,
        // restart and resume itself.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup(); TestApp.idle()
        val seen = user(uid)
        assertEquals(true, seen.getBoolean("online"))
        // lastSeen must be stored as a plain Long, not a Firestore Timestamp.
        assertTrue(seen.get("lastSeen") is Long)
        // Leaving home through pause and stop must clear the flag, and coming back must set it
        // again.
        home.pause().stop(); TestApp.idle()
        assertEquals(false, user(uid).getBoolean("online"))
        home.restart().resume(); TestApp.idle()
        assertEquals(true, user(uid).getBoolean("online"))
        // Logging out from settings must clear the flag as well, even though the home controller
        // is still alive.
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get().findViewById<View>(R.id.rowLogout).performClick(); TestApp.idle()
        assertEquals(false, user(uid).getBoolean("online"))
    }
}
