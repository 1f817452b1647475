/*
 * Checks the reel comments screen for one seeded reel. A valid comment must appear and raise the
 * reel's commentsCount from 0 to 1, and a 2,001-character comment must be refused with the length
 * message.
 */
package com.raltefen.video

import android.content.Intent
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.ReelCommentsActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReelCommentsTest {
    @Test
    fun postsACommentAndCountsItButRefusesAnOverlongOne() {
        TestApp.start()
        signIn()
        val db = FirebaseFirestore.getInstance()
        // commentsCount is seeded as a Long, so the later getLong compares 0 against 1 without
        // type conversion.
        db.collection("reels").document("r1").set(mapOf("caption" to "Reel one", "commentsCount" to 0L))
        TestApp.idle()
        val intent = Intent(RuntimeEnvironment.getApplication(), ReelCommentsActivity::class.java).putExtra("REEL_ID", "r1")
        val activity = Robolectric.buildActivity(ReelCommentsActivity::class.java, intent).setup().get()
        // The screen's first text input is the comment box; !! fails the test if there is none.
        val input = editText(activity.window.decorView)!!

        input.setText("Great reel")
        click(activity.window.decorView, "Post comment")
        settle { "Great reel" in activity.shown() }
        val reel = db.collection("reels").document("r1").get().also { TestApp.idle() }.result
        // Posting one comment must raise the stored count from 0 to 1.
        assertEquals(1L, reel.getLong("commentsCount"))

        // 2,001 characters is one past the 2,000 upper bound in the message, so the post must be
        // refused.
        input.setText("x".repeat(2_001))
        click(activity.window.decorView, "Post comment")
        assertTrue("Enter a comment of 1–2,000 characters." in activity.shown())
    }
}
