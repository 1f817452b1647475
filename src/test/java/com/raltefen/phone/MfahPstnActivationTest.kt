/*
 * Tests MfahPstnActivationActivity step by step through hinted fields and button labels, using
 * PhoneLinesApi's payment records. The first test fills the emergency address, chooses a plan and
 * number, and cancels the card checkout. It then completes the payment only on both sides by hand
 * before activating. Other tests enter at later steps through intent extras: a porting entry that
 * skips the address, and a PayPal checkout canceled by the return link.
 */
package com.raltefen.phone

import android.content.Intent
import android.net.Uri
import com.raltefen.MfahBillingActivity
import com.raltefen.MfahPstnActivationActivity
import com.raltefen.TestApp
import com.raltefen.phone.PhoneKit.find
import com.raltefen.phone.PhoneKit.type
import com.raltefen.phone.PhoneKit.waitFor
import com.raltefen.phone.PhoneKit.waitToast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.PhoneLinesApi

@RunWith(RobolectricTestRunner::class)
class MfahPstnActivationTest {
    /**
     * The component is set explicitly on the caller's intent. The controller is returned so a test
     * can deliver a new intent to the running activity later.
     */
    private fun start(intent: Intent) =
        Robolectric.buildActivity(MfahPstnActivationActivity::class.java, intent.setClassName("com.raltefen", MfahPstnActivationActivity::class.java.name)).setup()

    private fun launch(intent: Intent = Intent()) = start(intent).get()

    /**
     * Types the four address fields by their hints and moves on to review.
     */
    private fun MfahPstnActivationActivity.fillAddress(state: String) {
        type(this, "Street Address", "1 Main St"); type(this, "City", "Kansas City")
        type(this, "State (e.g. MO)", state); type(this, "Zip Code", "64105")
        find(this, "CONTINUE TO REVIEW").performClick()
    }

    @Test
    fun applicationPlanNumberAndCardCheckoutActivateOnlyAfterACompletedPayment() {
        TestApp.start()
        PhoneKit.signIn()
        val a = launch()
        // A one-letter state counts as an incomplete address, so review is refused.
        a.fillAddress("M")
        waitToast("Enter a complete emergency address")
        a.fillAddress("MO")
        assertTrue(PhoneKit.shows(a, "STREET: 1 Main St"))
        find(a, "CONFIRM & CONTINUE").performClick()
        waitFor(a, "MFAH Phone Basic")
        (find(a, "MFAH Phone Basic").parent as android.view.View).performClick()
        // Clicking the plan card, the parent of its title view, records the plan id.
        assertEquals("phone_basic", a.selectedPlanId)

        type(a, "Area Code (e.g. 816)", "81")
        find(a, "SEARCH AVAILABLE NUMBERS").performClick()
        // "81" has two digits and is refused before any search runs.
        waitToast("Area code must be 3 digits")
        type(a, "Area Code (e.g. 816)", "816")
        find(a, "SEARCH AVAILABLE NUMBERS").performClick()
        // A three-digit area code returns four numbers here.
        waitFor(a, "4 available numbers")
        find(a, "+18165550101").performClick()
        assertEquals("+18165550101", a.selectedPhoneNumber)

        // The card sheet answers Canceled here: a checkout exists, but nothing is paid.
        find(a, "PAY WITH CARD (STRIPE)").performClick()
        waitToast("Payment Canceled")
        val pid = a.paymentId!!
        // The canceled sheet still leaves a payment record whose id starts with "pi_".
        assertTrue(pid.startsWith("pi_"))
        assertFalse(a.paymentCompleted)
        // Jumping straight to step 6 shows that activation checks payment state rather than
        // relying on the step flow.
        a.showStep(6)
        find(a, "ACTIVATE MY MFAH PHONE LINE").performClick()
        waitToast("Complete secure checkout before activating.")

        val billing = Robolectric.buildActivity(MfahBillingActivity::class.java).setup().get()
        // Billing lists the unpaid checkout as id · plan · amount · status.
        waitFor(billing, "$pid · phone_basic · 14.98 USD · requires_payment_method")

        // Only the test completes the payment, on both sides.
        PhoneLinesApi.payments.getValue(pid).put("status", "succeeded")
        // Both the server record and the activity flag must say paid before activation goes
        // through.
        a.paymentCompleted = true
        find(a, "ACTIVATE MY MFAH PHONE LINE").performClick()
        // Activation answers in validation mode without buying a number, and the screen then
        // finishes.
        waitToast("validation mode: no number was purchased")
        assertTrue(a.isFinishing)
    }

    @Test
    fun portingEntrySkipsTheAddressSoTheBackendRefusesActivation() {
        TestApp.start()
        PhoneKit.signIn()
        // The extras open the phone flow at step 4 in porting mode, so no emergency address is
        // ever entered.
        val a = launch(Intent().putExtra("PLAN_TYPE", "PHONE").putExtra("START_STEP", 4).putExtra("FORCE_PORTING", true))
        find(a, "PORT MY EXISTING NUMBER").performClick()
        type(a, "Number to Port (e.g. 2145550123)", "+1 (214) 555-0123")
        type(a, "Current Service Provider", "Old Carrier"); type(a, "Account Number", "A-1")
        find(a, "CONTINUE TO PAYMENT").performClick()
        // Continuing from porting selects the port_in plan.
        assertEquals("port_in", a.selectedPlanId)
        // The typed "+1 (214) 555-0123" is kept as the ten digits "2145550123": punctuation and
        // the leading country code 1 are dropped.
        assertEquals("2145550123", a.portingData["number_to_port"])
        find(a, "PAY WITH CARD (STRIPE)").performClick()
        waitToast("Payment Canceled")
        PhoneLinesApi.payments.getValue(a.paymentId!!).put("status", "succeeded")
        a.paymentCompleted = true
        a.showStep(6)
        find(a, "ACTIVATE MY MFAH PHONE LINE").performClick()
        // The backend refuses a phone line with no emergency address, even after payment.
        waitToast("Activation failed: An emergency address is required for a phone line.")
        // After the failure the activation flag is cleared, so the button can be used again.
        assertFalse(a.activationInFlight)
    }

    @Test
    fun payPalBackupReturnsCanceledAndTheOrderCannotBeCaptured() {
        TestApp.start()
        PhoneKit.signIn()
        // The intent preselects the eFax plan and opens at checkout, step 5, with no number
        // chosen.
        val controller = start(Intent().putExtra("PRESELECTED_PLAN_ID", "efax_standard").putExtra("PLAN_TYPE", "EFAX").putExtra("START_STEP", 5))
        val a = controller.get()
        find(a, "PAY WITH CARD (STRIPE)").performClick()
        // The card checkout is refused until a number is chosen, and the reason is shown on
        // screen.
        waitFor("checkout refused") { PhoneKit.shows(a, "Card checkout failed: Choose an available number before checkout.") }
        a.selectedPhoneNumber = "+18005550201"
        find(a, "PAY WITH PAYPAL (BACKUP)").performClick()
        // The provider turns to "paypal" once the backup order is created.
        waitFor("PayPal order") { a.paymentProvider == "paypal" }
        assertTrue(a.checkoutInFlight)
        // The PayPal return link arrives as a new intent, the way the browser hands back control.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.raltefen.paypal://return")))
        // Returning through this link counts as a cancel: the payment stays unpaid and the
        // checkout flag is cleared.
        assertEquals("PayPal checkout canceled.", a.paymentStatusView!!.text.toString())
        assertFalse(a.paymentCompleted)
        assertFalse(a.checkoutInFlight)
    }
}
