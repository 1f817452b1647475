/*
 * Robolectric tests of the start-up flow: launcher routing to sign-in and home, the startup retry
 * when Firebase is unavailable, password reset, registration, the end of onboarding, and settings.
 * Each test starts from TestApp.start() and seeds shared preferences or accounts directly. It then
 * clicks views by id and checks field errors, toasts, the current Firebase user, stored data and
 * the next started intent. LaunchTest.walk takes a starting intent and returns an Activity, which
 * the tests then check by type.
 */
package com.raltefen.start

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.CatalogActivity
import com.raltefen.MainActivity
import com.raltefen.OnboardingActivity
import com.raltefen.PalmerAutomotiveActivity
import com.raltefen.R
import com.raltefen.RegisterActivity
import com.raltefen.SettingsActivity
import com.raltefen.SignInActivity
import com.raltefen.SplashActivity
import com.raltefen.TestApp
import com.raltefen.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Both are getters, so they resolve against the application and the FirebaseAuth instance
     * current at each use, after setup.
     */
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val auth get() = FirebaseAuth.getInstance()

    @Before fun start() = TestApp.start()

    /**
     * Sets the onboarding flag in the same file and key that the onboarding test later checks.
     * commit writes synchronously, so the screens launched next already see the flag.
     */
    private fun onboarded() =
        app.getSharedPreferences("mfah_session_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()

    /**
     * Creates the account and then signs out, so a flow that starts right after this begins with
     * no current user.
     */
    private fun account(email: String): String {
        val uid = auth.createUserWithEmailAndPassword(email, "secret12").also { TestApp.idle() }.result.user!!.uid
        auth.signOut()
        return uid
    }

    @Test
    fun signInWalksFromTheLauncherToTheHomeScreenAndRefusesBadInput() {
        onboarded()
        account("ann@mfah.test")
        // With onboarding done and no one signed in, walking from the splash screen must land on
        // SignInActivity; the cast fails otherwise.
        val signIn = LaunchTest.walk(Intent(app, SplashActivity::class.java)) as SignInActivity
        val email = signIn.findViewById<EditText>(R.id.emailInput)
        val password = signIn.findViewById<EditText>(R.id.passwordInput)
        val login = signIn.findViewById<Button>(R.id.loginButton)

        email.setText("ann@mfah.test")
        login.performClick(); TestApp.idle()
        // A missing password is caught as a field error on the password input, before any sign-in
        // attempt.
        assertEquals("Enter your password", password.error)
        password.setText("wrong-one")
        login.performClick(); TestApp.idle()
        // A wrong password must leave no current user and start no screen; the application's queue
        // of started activities stays empty.
        assertNull(auth.currentUser)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        password.setText("secret12")
        login.performClick(); TestApp.idle()
        // Only the correct password starts the next screen, which is walked through to home.
        val home = LaunchTest.walk(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertTrue(home is MainActivity)
        // The member ID is read from the "mfah_app" preferences. The "" default would fail the
        // pattern check below, so a missing ID fails the test.
        val memberId = app.getSharedPreferences("mfah_app", Context.MODE_PRIVATE).getString("mfah_user_id", "")!!
        // The pattern is a literal prefix, then four digits and six digits, each after a dash. The
        // ID is also the failure message.
        assertTrue(memberId, Regex("MFAH-\\d{4}-\\d{6}").matches(memberId))
        assertTrue(LaunchTest.texts(home.window.decorView).contains("MFAH-ID: $memberId"))
    }

    @Test
    fun launchChecksOfferRetryWhileFirebaseIsDownThenOpenTheCarScreenOnACar() {
        // Deleting the default FirebaseApp before the splash screen starts forces its startup
        // checks to fail.
        FirebaseApp.getInstance().delete()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advancing the main looper by three seconds of clock time gives the checks time to give
        // up and show the retry button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val retry = splash.findViewById<Button>(R.id.retryStartup)
        assertEquals(View.VISIBLE, retry.visibility)
        // While the checks are failing, no screen may be started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        // Firebase is restored and the device is reported as a car before retry is pressed. After
        // the same three seconds, the car screen must be the one started.
        TestApp.start()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        retry.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(PalmerAutomotiveActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun passwordResetNeedsAnEmailAndIsSent() {
        account("bo@mfah.test")
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        // An empty email must be refused with a field error on the email input, and no reset is
        // sent.
        signIn.findViewById<Button>(R.id.forgotPasswordButton).performClick(); TestApp.idle()
        assertEquals("Enter your email address to reset password", signIn.findViewById<EditText>(R.id.emailInput).error)
        signIn.findViewById<EditText>(R.id.emailInput).setText("bo@mfah.test")
        signIn.findViewById<Button>(R.id.forgotPasswordButton).performClick(); TestApp.idle()
        // Once the email is filled in, success is reported with a toast that names the address.
        assertEquals("Password reset email sent to bo@mfah.test", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerCreatesTheMemberIdAndOpensHome() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<EditText>(R.id.nameInput).setText("Cy Dee")
        register.findViewById<EditText>(R.id.emailInput).setText("cy@mfah.test")
        register.findViewById<EditText>(R.id.passwordInput).setText("secret12")
        register.findViewById<EditText>(R.id.confirmPasswordInput).setText("secret12")
        // idle lets account creation and the member-ID write finish before the current user and
        // the document are read.
        register.findViewById<Button>(R.id.createButton).performClick(); TestApp.idle()
        val uid = auth.currentUser!!.uid
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get().also { TestApp.idle() }.result
        // Registration must store both a member ID in the same pattern as at sign-in and the typed
        // display name.
        assertTrue(Regex("MFAH-\\d{4}-\\d{6}").matches(user.getString("mfahUserId")!!))
        assertEquals("Cy Dee", user.getString("displayName"))
        assertEquals(MainActivity::class.java.name, shadowOf(register).nextStartedActivity.component!!.className)
    }

    @Test
    fun onboardingLastPageCompletesItAndOpensRegister() {
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val next = onboarding.findViewById<Button>(R.id.btnNext)
        // Seven taps on next, each followed by idle, must get past the last page. That sets the
        // onboarding flag and opens registration.
        repeat(7) { next.performClick(); TestApp.idle() }
        assertTrue(app.getSharedPreferences("mfah_session_prefs", Context.MODE_PRIVATE).getBoolean("onboarding_complete", false))
        assertEquals(RegisterActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsRestoresMusicAndLogsOut() {
        auth.createUserWithEmailAndPassword("dee@mfah.test", "secret12"); TestApp.idle()
        // The "registered" flag seeds the "mfah_app" file, so the emptiness check after logout
        // shows the logout cleared that file.
        app.getSharedPreferences("mfah_app", Context.MODE_PRIVATE).edit().putBoolean("registered", true).commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Restore music opens the catalog straight away; no idle is needed before reading the
        // started intent.
        settings.findViewById<LinearLayout>(R.id.rowRestoreMusic).performClick()
        assertEquals(CatalogActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<LinearLayout>(R.id.rowLogout).performClick(); TestApp.idle()
        assertNull(auth.currentUser)
        // Logout must clear every key in "mfah_app", not just sign out of Firebase.
        assertTrue(app.getSharedPreferences("mfah_app", Context.MODE_PRIVATE).all.isEmpty())
        assertEquals(WelcomeActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        // After logout the settings screen opens welcome and finishes itself.
        assertTrue(settings.isFinishing)
    }
}
