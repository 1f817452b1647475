/*
 * Starts the launcher and follows each screen it opens on its own until a screen opens no other,
 * then checks that the user lands on onboarding. walk does this by advancing the main looper in
 * 250 ms steps and polling the application's queue of started activities. save then writes the
 * visible texts and a drawn image of the final screen under target/start/. Native graphics mode is
 * on, so drawing the view produces real pixels.
 */
package com.raltefen.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.raltefen.OnboardingActivity
import com.raltefen.SplashActivity
import com.raltefen.TestApp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The start: the launcher, run to the first screen a user meets; its text and a PNG go to target/start/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {

    @Test
    fun launcherRunsItsChecksAndTheIntroToOnboarding() {
        TestApp.start()
        val screen = walk(Intent(RuntimeEnvironment.getApplication(), SplashActivity::class.java))
        // On failure, the message names the activity that was actually reached.
        assertTrue(screen.javaClass.name, screen is OnboardingActivity)
        save(screen)
    }

    companion object {
        /** Launches an activity and follows the screens it opens by itself until none opens another. */
        fun walk(first: Intent): Activity {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            var intent = first
            while (true) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(type, intent).setup().get()
                var next: Intent? = null
                var steps = 0
                // Each screen gets at most 40 steps of 250 ms, ten seconds of main clock, to start
                // the next one.
                while (next == null && steps++ < 40) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                    next = app.nextStartedActivity
                }
                // If nothing was started, the current activity is the result; otherwise the loop
                // builds the next activity from the new intent.
                intent = next ?: return activity
            }
        }

        /**
         * Only TextViews that are shown and not blank count, and EditTexts and buttons are
         * TextViews too; a hidden parent makes isShown false.
         */
        fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString()).filter { view.isShown && it.isNotBlank() }
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun save(activity: Activity) {
            val root = activity.window.decorView
            // The path is relative to the working directory of the test run.
            val out = File("target/start").apply { mkdirs() }
            File(out, "first-screen.txt").writeText(texts(root).joinToString("\n") + "\n")
            // Each side is at least 1 because createBitmap rejects a zero size, which a root that
            // has not been laid out would have.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // PNG is lossless, so the quality argument has no effect.
            File(out, "first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
