package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.content.ComponentName
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

/** What the device does before the app's code runs: the manifest's providers start (Firebase), the backends are up. */
object TestApp {
    fun start() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        FirebaseFirestore.reset()
        FirebaseAuth.reset()
        StandInServer.start()
        // Robolectric hands a bound service no component name, which Media3's controllers need.
        val app = RuntimeEnvironment.getApplication()
        for (service in listOf(MfahPlaybackService::class.java, RadioPlaybackService::class.java)) {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service), null)
        }
    }

    /** Runs what is posted to the main thread (task completions, listeners). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
