/*
 * Drives the AI chat screen under Robolectric. Each question is typed into the screen's only
 * EditText and sent with the ask button, and the conversation is read back as the screen's joined
 * text. One test covers a signed-in member; the other opens the screen with a radio context while
 * no one is signed in.
 */
package com.raltefen.hubs

import android.content.Intent
import android.widget.EditText
import com.raltefen.AIActivity
import com.raltefen.TestApp
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AIActivityTest {
    @Before fun start() = TestApp.start()

    private fun ask(activity: AIActivity, question: String) {
        // single() fails if the screen has no EditText or more than one, so adding a second input
        // breaks both tests.
        activity.views().filterIsInstance<EditText>().single().setText(question)
        activity.tap("ASK MFAH AI")
    }

    @Test
    fun signedInMemberGetsTheBackendsAnswer() {
        signUp()
        val activity = Robolectric.buildActivity(AIActivity::class.java).setup().get()
        ask(activity, "Where do I find my concert tickets?")
        // waitUntil does not report its own timeout, so if the reply never arrives, the assertion
        // below fails and prints the whole screen text.
        waitUntil { "MFAH AI: Box Office" in activity.texts() }
        assertTrue(activity.texts(), "You: Where do I find my concert tickets?\nMFAH AI: Box Office:" in activity.texts())
    }

    @Test
    fun radioContextShowsTheRecommendationAndSignedOutQuestionsAskToSignIn() {
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), AIActivity::class.java).putExtra("CONTEXT", "RADIO_RECOMMENDATION")
        val activity = Robolectric.buildActivity(AIActivity::class.java, intent).setup().get()
        // The unavailable message is expected before any question is asked.
        waitUntil { "unavailable" in activity.texts() }
        assertTrue(activity.texts(), "MFAH AI is unavailable" in activity.texts())
        ask(activity, "Which stations play jazz?")
        waitUntil { "Please sign in" in activity.texts() }
        assertTrue(activity.texts(), "MFAH AI: Please sign in to MFAH Music." in activity.texts())
    }
}
