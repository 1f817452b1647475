/*
 * Shows a startup screen whose progress bar grows in five 300 ms animated steps, each opened by
 * one startup check: reading preferences, finding a Firebase app, reading the signed-in user,
 * getting Firestore and opening the intro raw resource. Each check runs in the end action of the
 * previous animation, so the checks happen one after another on the main thread. A failed check
 * logs, shows the retry button and stops the chain. Retry recreates the activity, which starts
 * over. Once the bar is full, the next intro screen is chosen by device type and the splash
 * finishes.
 */
package com.raltefen

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class SplashActivity : AppCompatActivity() {

    /**
     * Set once navigation starts, so a repeated openIntro call cannot launch the next screen
     * twice.
     */
    private var routed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CatalogStore.initialize(applicationContext)
        setContentView(R.layout.activity_mfah_loading)
        val progress = findViewById<View>(R.id.startupProgress)
        // A left pivot with scale 0 makes the bar start empty and grow from the left edge; each
        // step widens it by a fifth of full width.
        progress.pivotX = 0f
        progress.scaleX = 0f
        val retry = findViewById<Button>(R.id.retryStartup)
        // recreate builds a new instance that runs onCreate again, so the bar starts empty and
        // routed is false again.
        retry.setOnClickListener { recreate() }
        progress.post {
            try {
                // The value is discarded; the read only proves the preferences file can be opened
                // before any animation runs.
                getSharedPreferences("mfah_session_prefs", MODE_PRIVATE).getBoolean("onboarding_complete", false)
            } catch (error: Exception) {
                Log.e("MFAH_SPLASH", "Preferences unavailable", error)
                retry.visibility = View.VISIBLE
                return@post
            }
            // Each later check runs only inside the previous step's end action. A return@advance
            // leaves the bar at the last fraction it reached, for example 0.40 when Firestore
            // fails.
            advance(progress, 0.20f) {
                try {
                    // error throws IllegalStateException, so an empty app list goes through the
                    // same catch as any other thrown failure.
                    if (FirebaseApp.getApps(this).isEmpty()) error("Firebase is not configured")
                } catch (error: Exception) {
                    Log.e("MFAH_SPLASH", "Firebase configuration check failed", error)
                    retry.visibility = View.VISIBLE
                    return@advance
                }
                advance(progress, 0.40f) {
                    try {
                        FirebaseAuth.getInstance().currentUser
                    } catch (error: Exception) {
                        Log.e("MFAH_SPLASH", "Session unavailable", error)
                        retry.visibility = View.VISIBLE
                        return@advance
                    }
                    advance(progress, 0.60f) {
                        try {
                            FirebaseFirestore.getInstance()
                        } catch (error: Exception) {
                            Log.e("MFAH_SPLASH", "Firestore initialization failed", error)
                            retry.visibility = View.VISIBLE
                            return@advance
                        }
                        advance(progress, 0.80f) {
                            try {
                                // Reading one byte is enough to show the resource opens; use
                                // closes the stream afterwards.
                                resources.openRawResource(R.raw.intro).use { it.read() }
                            } catch (error: Exception) {
                                Log.e("MFAH_SPLASH", "Intro audio unavailable", error)
                                retry.visibility = View.VISIBLE
                                return@advance
                            }
                            advance(progress, 1f) { openIntro() }
                        }
                    }
                }
            }
        }
    }

    private fun advance(progress: View, value: Float, next: () -> Unit) {
        progress.animate().scaleX(value).setDuration(300).withEndAction {
            // If the activity is finishing or destroyed when an animation ends, all remaining
            // checks and navigation are skipped.
            if (!isFinishing && !isDestroyed) next()
        }.start()
    }

    private fun openIntro() {
        if (routed || isFinishing || isDestroyed) return
        routed = true
        val next = if (packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_AUTOMOTIVE)) {
            PalmerAutomotiveActivity::class.java
        } else {
            MFAHIntroActivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
        // Replaces the default transition with a crossfade between this screen and the next.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
