/*
 * Checks that a signed-in member on the home screen is rung when someone calls them. The startup
 * provider is run by hand before MainActivity opens, as it would on a device. A call created by
 * ann must then produce exactly one ring notification for bob, whose answer action opens
 * CallActivity for that room already accepted.
 */
package com.raltefen.calls

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.startup.InitializationProvider
import com.raltefen.CallActivity
import com.raltefen.CallRepository
import com.raltefen.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Its own class, so its own process: the process lifecycle that the watcher follows is set up once a process. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallWatcherTest {
    @After
    fun tearDown() = closeScreens()

    @Test
    fun homeScreenRingsTheSignedInMemberWhenSomeoneCallsThem() {
        val (_, bob) = setUpDevice("ann", "bob")
        signIn("bob")
        Robolectric.setupContentProvider(InitializationProvider::class.java) // on a device the manifest's startup provider runs first
        launch(MainActivity::class.java, Intent(app, MainActivity::class.java))
        signIn("ann")
        val room = call { CallRepository().createCall(bob, true) }
        signIn("bob")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The watcher posts the ring asynchronously, so the test waits for the notification to
        // appear.
        settle { notifications.allNotifications.isNotEmpty() }
        val ring = notifications.allNotifications.single()
        assertEquals("Call from Ann", ring.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // savedIntent is the intent wrapped by the answer PendingIntent; ACCEPTED true means
        // tapping it joins the call without the ringing state.
        @Suppress("DEPRECATION")
        val answer = shadowOf(ring.extras.getParcelable<PendingIntent>(Notification.EXTRA_ANSWER_INTENT)).savedIntent
        assertEquals(listOf(CallActivity::class.java.name, room, true), listOf(answer.component!!.className, answer.getStringExtra("ROOM_ID"), answer.getBooleanExtra("ACCEPTED", false)))
    }
}
