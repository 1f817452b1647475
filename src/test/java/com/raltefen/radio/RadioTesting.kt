package com.raltefen.radio

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionToken
import com.google.firebase.firestore.FirebaseFirestore
import com.raltefen.RadioPlaybackService
import com.raltefen.TestApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs main-thread work and moves the main clock on until [done] holds (players and lookups run on other threads). */
fun settle(seconds: Int = 20, why: () -> Any? = { null }, done: () -> Boolean) = TestApp.settle(seconds, 10, why, done)

/** Creates the radio service and lets controllers of this process bind to it, as the system would. */
private var running: RadioPlaybackService? = null

/** Session ids are unique per process, so each test ends its service (and the controller it connected). */
fun stopRadioService() { browser?.release(); browser = null; running?.onDestroy(); running = null }

private var browser: MediaBrowser? = null

/** Connects a controller to the bound radio service, as a car host or the app's screens do. */
fun radioBrowser(): MediaBrowser {
    val app = RuntimeEnvironment.getApplication()
    val future = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, RadioPlaybackService::class.java))).buildAsync()
    settle { future.isDone }
    return future.get().also { browser = it }
}

fun bindRadioService(): RadioPlaybackService {
    val service = Robolectric.buildService(RadioPlaybackService::class.java).create().get().also { running = it }
    val app = RuntimeEnvironment.getApplication()
    val name = ComponentName(app, RadioPlaybackService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE).setComponent(name)))
    return service
}

val RadioPlaybackService.player get() = RadioPlaybackService::class.java.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(this) as androidx.media3.exoplayer.ExoPlayer

fun texts(v: View) = TestApp.texts(v)

fun find(v: View, text: String): TextView? = when {
    v is TextView && v.text.toString() == text -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
    else -> null
}

fun history(): List<Map<String, Any?>> {
    val task = FirebaseFirestore.getInstance().collection("radio_play_history").get()
    settle { task.isComplete }
    return task.result!!.documents.map { it.data!! }
}
