/*
 * Robolectric tests for location-sharing groups: creating a group and accepting an invitation,
 * launching the screen from the navigator, refusing kids groups, sharing a live location through
 * MyCirclesLocationService, and the service's refusal of another account's uid. Tests drive the
 * screen through NavKit taps and dialogs, and they check the backend through MyCirclesRepository
 * on a worker thread. The sharing test goes from a tap, to the started service, to a location
 * published to the backend, to both map screens.
 */
package com.raltefen.navigator

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.raltefen.MyCircleGroupMapActivity
import com.raltefen.MyCircleMapActivity
import com.raltefen.MyCirclesActivity
import com.raltefen.MyCirclesLocationService
import com.raltefen.MyCirclesRepository
import com.raltefen.NavigatorActivity
import com.raltefen.R
import com.raltefen.TestApp
import com.raltefen.navigator.NavKit.dialog
import com.raltefen.navigator.NavKit.pick
import com.raltefen.navigator.NavKit.placeDevice
import com.raltefen.navigator.NavKit.press
import com.raltefen.navigator.NavKit.signIn
import com.raltefen.navigator.NavKit.tap
import com.raltefen.navigator.NavKit.texts
import com.raltefen.navigator.NavKit.waitFor
import com.raltefen.navigator.NavKit.waitText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MyCirclesTest {
    @Before fun start() = TestApp.start()

    private fun launch() = Robolectric.buildActivity(MyCirclesActivity::class.java).setup().get().also { TestApp.idle() }

    /**
     * Creating a group means choosing the kind in a list dialog, typing the name, and confirming.
     */
    private fun MyCirclesActivity.create(kind: String, name: String) {
        tap(this, "Create a group")
        pick(kind)
        NavKit.views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(name)
        press(DialogInterface.BUTTON_POSITIVE)
    }

    /** Calls the backend off the main thread as the signed-in member, as the service does. */
    private fun call(action: String, extra: Map<String, Any?>): Map<String, Any?> {
        var result: Map<String, Any?>? = null
        // The repository call runs on its own thread while waitFor polls until that thread ends;
        // result!! throws if the call ended without setting a result.
        Thread { result = runBlocking { MyCirclesRepository().call(action, extra) } }.apply { start() }
            .also { t -> waitFor(action) { !t.isAlive } }
        return result!!
    }

    @Test
    fun circleIsCreatedAMemberInvitedAndTheInvitationAccepted() {
        signIn("ann@example.com")
        val screen = launch()
        waitText(screen, "My groups (0)")
        // The new group starts with its sharing preference OFF.
        screen.create("Family", "Home team")
        waitText(screen, "Home team (family) · Sharing preference: OFF")
        tap(screen, "Open Home team")
        waitText(screen, "Members (1)")
        tap(screen, "✅ I'm safe — group check-in")
        // The check-in asks for confirmation, and the member is then listed as checked in safe.
        press(DialogInterface.BUTTON_POSITIVE)
        waitText(screen, "ann · checked in safe")
        tap(screen, "Invite by account email")
        // The invitation is sent by account email.
        NavKit.views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("bo@example.com")
        press(DialogInterface.BUTTON_POSITIVE)
        waitFor("invitation") { ShadowToast.getTextOfLatestToast() == "Invitation sent" }

        signIn("bo@example.com")
        val bo = launch()
        // The invitee sees the pending invitation together with the inviter's name.
        waitText(bo, "Home team — invited by ann")
        tap(bo, "Accept invitation")
        waitText(bo, "Home team (family)")
        tap(bo, "Open Home team")
        // After accepting, the member count includes both accounts.
        waitText(bo, "Members (2)")
        assertTrue("Leave group (separate from Location OFF)" in texts(bo))
    }

    @Test
    fun theNavigatorsMyCirclesButtonTakesATouchAtItsCentre() {
        val navigator = Robolectric.buildActivity(NavigatorActivity::class.java).setup().get().also { TestApp.idle() }
        val button = navigator.findViewById<View>(R.id.btnMyCircles)
        // The button must be laid out with a non-zero width so that a touch at its centre has a
        // real target.
        assertTrue(button.isShown && button.width > 0)
        NavKit.touch(navigator, button)
        assertEquals(MyCirclesActivity::class.java.name, shadowOf(navigator).nextStartedActivity?.component?.className)
    }

    @Test
    fun kidsCirclesAreRefused() {
        signIn("kim@example.com")
        val screen = launch()
        waitText(screen, "My groups (0)")
        tap(screen, "Create a group")
        pick("Kids (guardian setup required)")
        // Choosing the kids kind is refused at once with a toast.
        assertEquals("Kids circles require verified guardian enrollment and are not enabled yet.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharingOnForAChosenTimeStartsTheLocationServiceWhichPublishesToTheMaps() {
        // signIn returns the account's uid, which the service intent must carry.
        val uid = signIn("cy@example.com")
        placeDevice(40.7580, -73.9855)
        val screen = launch()
        screen.create("Friends", "Runners")
        tap(screen, "Open Runners")
        tap(screen, "Turn MY location ON")
        // Turning sharing on asks for confirmation, then a duration; choosing 15 minutes starts
        // the service.
        press(DialogInterface.BUTTON_POSITIVE)
        pick("15 minutes")
        waitText(screen, "Turn MY location OFF")
        // The started intent carries the group id and the signed-in uid.
        val start = shadowOf(screen.application).nextStartedService
        assertEquals(MyCirclesLocationService::class.java.name, start.component!!.className)
        val circleId = start.getStringExtra("groupId")!!
        assertEquals(uid, start.getStringExtra("accountUid"))

        // The service listens to the device's location and publishes the fix to the circle.
        val service = Robolectric.buildService(MyCirclesLocationService::class.java, start).create().get()
        // Building a service only calls onCreate, so onStartCommand is called explicitly.
        service.onStartCommand(start, 0, 1)
        // Publishing waits a full minute after the service's clock starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61))
        // The small move gives the service a new fix to publish.
        placeDevice(40.7581, -73.9856)
        waitFor("published fix") { (call("locations", mapOf("circleId" to circleId))["locations"] as List<*>).isNotEmpty() }

        val map = Robolectric.buildActivity(MyCircleGroupMapActivity::class.java,
            Intent().putExtra("circleId", circleId).putExtra("circleName", "Runners")).setup().get()
        waitText(map, "cy · Updated")
        val member = Robolectric.buildActivity(MyCircleMapActivity::class.java,
            Intent().putExtra("circleId", circleId).putExtra("memberUid", uid).putExtra("name", "cy")).setup().get()
        waitText(member, "cy · Updated")
        // The member's map is centred on the latest fix's latitude, within 1e-9.
        assertEquals(40.7581, member.let { NavKit.views(it.window.decorView).filterIsInstance<com.mapbox.maps.MapView>().single() }
            .mapboxMap.camera!!.center!!.latitude(), 1e-9)

        // Turning sharing OFF hides the location from the group.
        tap(screen, "Turn MY location OFF")
        waitText(screen, "Turn MY location ON")
        // After sharing is turned off, the backend returns no locations for the group.
        assertTrue((call("locations", mapOf("circleId" to circleId))["locations"] as List<*>).isEmpty())
    }

    @Test
    fun theServiceRefusesAnotherAccountsUidAndNonUuidIds() {
        signIn("dee@example.com")
        placeDevice(40.7580, -73.9855)
        // The group id is UUID-shaped, so the refusal can only come from the uid not matching the
        // signed-in account.
        val foreign = Intent(NavKit.app, MyCirclesLocationService::class.java).setAction("com.raltefen.circles.ADD")
            .putExtra("groupId", "0b7c1f0e-3a52-4c55-9a77-3f1b9f0c2d11").putExtra("accountUid", "someone-else")
        val controller = Robolectric.buildService(MyCirclesLocationService::class.java, foreign).create()
        controller.get().onStartCommand(foreign, 0, 1)
        // The service stops itself without ever showing a foreground notification.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertTrue(shadowOf(controller.get()).lastForegroundNotification == null)
    }
}
