/*
 * Robolectric tests of the welcome screen's buttons and of a returning, signed-in user passing
 * through SessionRouter and the welcome-back screen into home. The companion's views and view
 * helpers flatten an activity's view tree and find a view by its exact text. ProfileTest imports
 * these helpers too. The second test sends raw touch events and runs the main looper step by step,
 * so that two quick taps land before pending work is idled.
 */
package com.raltefen.start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.MFAHIntroActivity
import com.raltefen.MainActivity
import com.raltefen.OnboardingActivity
import com.raltefen.RegisterActivity
import com.raltefen.SessionRouter
import com.raltefen.SignInActivity
import com.raltefen.TestApp
import com.raltefen.WelcomeActivity
import com.raltefen.WelcomeBackActivity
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

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before fun start() = TestApp.start()

    @Test
    fun welcomeOpensSignInAndRegisterForTheNetworkAndOnboarding() {
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        // Each row gives a button label, the screen it must open, and the LOGIN_PURPOSE extra
        // expected. null in the last row means the extra must be absent.
        for ((label, screen, purpose) in listOf(
            Triple("SIGN IN TO MFAH NETWORK", SignInActivity::class.java, "NETWORK"),
            Triple("CREATE MFAH NETWORK ACCOUNT", RegisterActivity::class.java, "NETWORK"),
            Triple("What is MFAH?", OnboardingActivity::class.java, null))) {
            view(welcome, label).performClick()
            val next = shadowOf(welcome).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            assertEquals(purpose, next.getStringExtra("LOGIN_PURPOSE"))
        }
        // None of the three buttons may finish the welcome screen, so a user can come back to it.
        assertFalse(welcome.isFinishing)
    }

    @Test
    fun aReturningSignedInUserIsWelcomedBackAndEntersHomeAfterTheIdentitySync() {
        app.getSharedPreferences("mfah_session_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_complete", true).commit()
        val uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword("eve@mfah.test", "secret12").also { TestApp.idle() }.result.user!!.uid
        // With onboarding done and a user signed in, route must start MainActivity. It is started
        // from the application context, so it is read from the application's shadow.
        SessionRouter.route(app)
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)

        // Walking from the intro screen must end on WelcomeBackActivity; the class name is the
        // failure message.
        val back = LaunchTest.walk(Intent(app, MFAHIntroActivity::class.java))
        assertTrue(back.javaClass.name, back is WelcomeBackActivity)
        // A second tap before the identity sync returns enters home once.
        repeat(2) { listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action -> view(back, "ENTER MFAH NETWORK").dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0)) }; shadowOf(Looper.getMainLooper()).runToNextTask() }
        // Each tap sends raw DOWN and UP events instead of performClick, and one looper task runs
        // between taps. This makes the second tap arrive before this idle lets the identity sync
        // finish.
        TestApp.idle()
        assertEquals(MainActivity::class.java.name, shadowOf(back).nextStartedActivity.component!!.className)
        // The second read returning null proves home was started exactly once.
        assertEquals(null, shadowOf(back).nextStartedActivity)
        assertTrue(back.isFinishing)
        val user = FirebaseFirestore.getInstance().collection("users").document(uid).get().also { TestApp.idle() }.result
        // The identity sync must have stored a member ID in the usual pattern on the user's
        // document.
        assertTrue(Regex("MFAH-\\d{4}-\\d{6}").matches(user.getString("mfahUserId")!!))
    }

    companion object {
        /**
         * Returns the view and all its descendants in depth-first pre-order, the root first. A
         * view that is not a ViewGroup yields just itself.
         */
        fun views(v: View): List<View> =
            listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

        /**
         * Matches the first TextView whose text equals text exactly, which includes buttons. first
         * throws NoSuchElementException when nothing matches.
         */
        fun view(a: Activity, text: String): View =
            views(a.window.decorView).first { (it as? TextView)?.text?.toString() == text }
    }
}
