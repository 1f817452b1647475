/*
 * Drives the Palmer screens through their visible labels, using NavKit's tap and wait helpers.
 * Discovery scans for a vehicle, takes the typed VIN, and must refuse a member without a business
 * plan while opening nothing. The automotive screen's navigator entry must start
 * NavigatorActivity.
 */
package com.raltefen.navigator

import android.widget.EditText
import com.raltefen.NavigatorActivity
import com.raltefen.PalmerAutomotiveActivity
import com.raltefen.PalmerDiscoveryActivity
import com.raltefen.TestApp
import com.raltefen.navigator.NavKit.signIn
import com.raltefen.navigator.NavKit.tap
import com.raltefen.navigator.NavKit.waitFor
import com.raltefen.navigator.NavKit.waitText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PalmerTest {
    @Before fun start() = TestApp.start()

    @Test
    fun discoveryAsksForTheVinAndRefusesAnAccountWithoutABusinessPlan() {
        // This member has no business plan set up, which is the case the refusal covers.
        signIn("driver@example.com")
        val screen = Robolectric.buildActivity(PalmerDiscoveryActivity::class.java).setup().get()
        tap(screen, "SCAN FOR VEHICLE")
        // Advancing the main looper clock by three seconds lets delayed scan work come due before
        // waiting for its result.
        shadowOf(screen.mainLooper).idleFor(Duration.ofSeconds(3))
        waitText(screen, "VEHICLE FOUND")
        // `single()` also asserts the screen holds exactly one EditText, the VIN field.
        NavKit.views(screen.window.decorView).filterIsInstance<EditText>().single().setText("4F2A19")
        tap(screen, "VERIFY & CONNECT")
        // The verify answer comes back asynchronously, so the test waits for the refusal toast.
        waitFor("refusal") { ShadowToast.getTextOfLatestToast() == "Vehicle authorization failed. Business plan required." }
        // After the refusal no further screen is started.
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun automotiveScreenOpensTheNavigator() {
        // No sign-in is needed to open the navigator from this screen.
        val screen = Robolectric.buildActivity(PalmerAutomotiveActivity::class.java).setup().get()
        tap(screen, "MFAH Navigator")
        assertEquals(NavigatorActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
