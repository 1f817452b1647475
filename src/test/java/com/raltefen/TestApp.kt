package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import standin.StandInServer

/** What the device does before the app's code runs: the manifest's providers start (Firebase), the backends are up. */
object TestApp {
    fun start() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        FirebaseFirestore.reset()
        FirebaseAuth.reset()
        StandInServer.start()
    }

    /** Runs what is posted to the main thread (task completions, listeners). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
