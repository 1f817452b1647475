/*
 * Checks MfahPhoneStoreActivity without a signed-in member. Its plan cards must show standard
 * rates with a notice that live pricing is unavailable. The porting and usage buttons must start
 * activation and billing with the extras those screens read.
 */
package com.raltefen.phone

import com.raltefen.MfahBillingActivity
import com.raltefen.MfahPhoneStoreActivity
import com.raltefen.MfahPstnActivationActivity
import com.raltefen.TestApp
import com.raltefen.phone.PhoneKit.find
import com.raltefen.phone.PhoneKit.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MfahPhoneStoreTest {
    @Test
    fun storeShowsPlanCardsAtStandardRatesAndOpensActivationPortingAndUsage() {
        TestApp.start()
        val store = Robolectric.buildActivity(MfahPhoneStoreActivity::class.java).setup().get()
        waitFor(store, "MFAH Phone Unlimited")
        // With no live price, the store falls back to standard rates and says so.
        assertTrue(PhoneKit.shows(store, "Live pricing is unavailable"))
        assertTrue(PhoneKit.shows(store, "VOICE & MESSAGING PLANS"))
        assertTrue(PhoneKit.shows(store, "Activation Fee: 4.99 USD"))
        assertTrue(PhoneKit.shows(store, "19.99 USD one-time"))

        find(store, "PORT MY NUMBER").performClick()
        val port = shadowOf(store).nextStartedActivity
        assertEquals(MfahPstnActivationActivity::class.java.name, port.component!!.className)
        // The default of 1 is passed to `getIntExtra`, so a missing START_STEP fails the check
        // instead of passing.
        assertEquals(4, port.getIntExtra("START_STEP", 1))
        assertTrue(port.getBooleanExtra("FORCE_PORTING", false))

        find(store, "VIEW USAGE").performClick()
        val usage = shadowOf(store).nextStartedActivity
        assertEquals(MfahBillingActivity::class.java.name, usage.component!!.className)
        // USAGE_ONLY must be set for billing to open in usage mode.
        assertTrue(usage.getBooleanExtra("USAGE_ONLY", false))
    }
}
