/*
 * Robolectric tests for the business application screen. They cover the flow of saving a draft,
 * verifying the business email, submitting for review, and a staff member approving the
 * application with coordinates. Each test starts TestApp, signs in through NavKit, and drives the
 * screen by tapping labelled buttons and waiting for status text. The emailed code is read back
 * from BusinessAdsApi's record of sent mail. Staff access is granted by setting a custom claim on
 * an account, and the dialogs of the review queue are walked with NavKit's pick and press.
 */
package com.raltefen.navigator

import android.content.DialogInterface
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.raltefen.NavigatorBusinessApplicationActivity
import com.raltefen.TestApp
import com.raltefen.navigator.NavKit.signIn
import com.raltefen.navigator.NavKit.tap
import com.raltefen.navigator.NavKit.views
import com.raltefen.navigator.NavKit.waitText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.BusinessAdsApi

@RunWith(RobolectricTestRunner::class)
class BusinessApplicationTest {
    /**
     * Starts the test environment before each test.
     */
    @Before fun start() = TestApp.start()

    private fun launch() = Robolectric.buildActivity(NavigatorBusinessApplicationActivity::class.java).setup().get().also { TestApp.idle() }

    /**
     * Finds an input by its exact hint text; first throws if no field carries that hint.
     */
    private fun NavigatorBusinessApplicationActivity.field(hint: String) =
        views(window.decorView).filterIsInstance<EditText>().first { it.hint?.toString() == hint }

    /**
     * Fills every required field and ticks the screen's only checkbox.
     */
    private fun NavigatorBusinessApplicationActivity.fill(email: String) {
        mapOf("Legal business / storefront name" to "Corner Bakery", "Category (gas, restaurant, retail, automotive, etc.)" to "restaurant",
            "Street address" to "22 W 45th St", "City" to "New York", "State / province" to "NY", "Postal / ZIP code" to "10036",
            "Business email address" to email, "Business phone number (required)" to "+12125550100")
            .forEach { (hint, value) -> field(hint).setText(value) }
        views(window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
    }

    /**
     * The staff entry point is found by the start of its label.
     */
    private fun staffButton(a: NavigatorBusinessApplicationActivity) =
        views(a.window.decorView).filterIsInstance<Button>().first { it.text.startsWith("MFAH staff") }

    @Test
    fun applicationIsSavedEmailVerifiedAndSubmittedForReview() {
        signIn("owner@example.com")
        val screen = launch()
        screen.fill("shop@bakery.example")
        tap(screen, "1 · Save business application")
        waitText(screen, "Save application: draft")
        tap(screen, "3 · Send business email verification code")
        waitText(screen, "code sent to shop@bakery.example")
        // Each sent code is recorded as an address and code pair, and the last pair belongs to
        // this request.
        val (address, code) = BusinessAdsApi.mailed.last()
        assertEquals("shop@bakery.example", address)
        screen.field("Enter 6-digit email code").setText(code)
        tap(screen, "4 · Verify business email")
        waitText(screen, "Verify business email: email verified")
        tap(screen, "5 · Submit for MFAH review")
        waitText(screen, "Submit application: pending")
    }

    @Test
    fun anUnverifiedApplicationCannotBeSubmittedAndUnapprovedOnesCannotPay() {
        signIn("owner2@example.com")
        val screen = launch()
        tap(screen, "5 · Submit for MFAH review")
        // Submitting before anything is saved is stopped at once with a toast.
        assertTrue("Save your application first" in org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        screen.fill("info@garage.example")
        tap(screen, "1 · Save business application")
        waitText(screen, "Save application: draft")
        tap(screen, "5 · Submit for MFAH review")
        // A saved but unverified application is rejected at submission with this status.
        waitText(screen, "Submit application: Verify the business email first")
        // Billing is not configured: every plan stays disabled, and checkout needs approval anyway.
        assertTrue(views(screen.window.decorView).filterIsInstance<Button>().filter { "Billing not configured" in it.text }.let { b -> b.size == 3 && b.none { it.isEnabled } })
        tap(screen, "Manage billing / cancel renewal")
        waitText(screen, "Open billing portal: No billing account for this business")
        // The billing portal reports that no account exists and starts no activity.
        assertTrue(shadowOf(screen).nextStartedActivity == null)
    }

    @Test
    fun staffSeeTheReviewQueueAndApproveWithVerifiedCoordinates() {
        signIn("applicant@example.com")
        launch().apply {
            fill("desk@cafe.example")
            tap(this, "1 · Save business application"); waitText(this, "Save application: draft")
            tap(this, "3 · Send business email verification code"); waitText(this, "code sent")
            field("Enter 6-digit email code").setText(BusinessAdsApi.mailed.last().second)
            tap(this, "4 · Verify business email"); waitText(this, "email verified")
            tap(this, "5 · Submit for MFAH review"); waitText(this, "Submit application: pending")
        }
        signIn("member@example.com")
        // Without the claim, the staff button stays GONE for an ordinary member.
        assertEquals(android.view.View.GONE, staffButton(launch()).visibility)

        signIn("staff@example.com")
        // The claim is set on the signed-in staff account before launch, and the button is awaited
        // because it only becomes visible after the claim has been read.
        FirebaseAuth.getInstance().accounts["staff@example.com"]!!.customClaims["mfahAdmin"] = true
        val staff = launch()
        NavKit.waitFor("staff button") { staffButton(staff).visibility == android.view.View.VISIBLE }
        staffButton(staff).performClick()
        NavKit.waitFor("queue") { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        // The queue is opened by its entry label; the application is then chosen by name and city.
        NavKit.pick("Business applications (")
        NavKit.pick("Corner Bakery · New York")
        NavKit.press(DialogInterface.BUTTON_POSITIVE)
        val coordinates = views(NavKit.dialog().window!!.decorView).filterIsInstance<EditText>()
        // The first field is latitude and the second is longitude; confirming approves the
        // application.
        coordinates[0].setText("40.7565"); coordinates[1].setText("-73.9815")
        NavKit.press(DialogInterface.BUTTON_POSITIVE)
        waitText(staff, "Approve business: approved")
    }
}
