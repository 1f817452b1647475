package com.raltefen.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.media3.common.MediaItem
import com.google.firebase.auth.FirebaseAuth
import com.raltefen.TestApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs main-thread work and moves the clock on until [done] holds (Firestore and HTTP answers arrive on other threads). */
fun settle(seconds: Int = 20, done: () -> Boolean) = TestApp.settle(seconds, 40, done = done)

fun texts(v: View) = TestApp.texts(v)

fun Activity.shown() = texts(window.decorView)

fun click(root: View, text: String) = TestApp.click(root, text)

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
