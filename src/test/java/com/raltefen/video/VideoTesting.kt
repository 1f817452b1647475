package com.raltefen.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.media3.common.MediaItem
import com.google.firebase.auth.FirebaseAuth
import com.raltefen.TestApp
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs main-thread work and moves the clock on until [done] holds (Firestore and HTTP answers arrive on other threads). */
fun settle(seconds: Int = 20, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)); Thread.sleep(10) }
    check(done()) { "timed out" }
}

fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.shown() = texts(window.decorView)

/** Clicks the view showing [text], or the nearest clickable parent. */
fun click(root: View, text: String) {
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var view: View? = find(root) ?: error("no view shows \"$text\"")
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
}

fun editText(v: View): EditText? = v as? EditText
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

fun signIn(): String {
    FirebaseAuth.getInstance().createUserWithEmailAndPassword("viewer@example.com", "secret123")
    TestApp.idle()
    return FirebaseAuth.getInstance().currentUser!!.uid
}

/** The next activity the app started. */
fun started(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("nothing started")

/** The media ids of the queue handed to the shared player. */
fun Intent.queueIds(): List<String> = getParcelableArrayListExtra<Bundle>("queue")!!.map { MediaItem.fromBundle(it).mediaId }
