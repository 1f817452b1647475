package com.raltefen.podcasts

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.raltefen.TestApp

/** Every TextView/Button text under a view, in order. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The view showing exactly this text. */
fun View.viewWithText(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).viewWithText(text) }
    else -> null
}

/** Clicks the nearest clickable view that holds this text (a row, card or button). */
fun View.tap(text: String) {
    var v: View? = viewWithText(text) ?: error("No view shows \"$text\" in ${texts()}")
    while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
    v!!.performClick()
    TestApp.idle()
}

fun <T> Task<T>.done(): T { TestApp.idle(); return result }

fun signIn(email: String): String =
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret12").done().user!!.uid

/** Types into the field with this hint. */
fun View.fill(hint: String, value: String) {
    fun find(v: View): android.widget.EditText? = when {
        v is android.widget.EditText && v.hint?.toString() == hint -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    (find(this) ?: error("No field \"$hint\"")).setText(value)
}

/** Presses a button of the dialog on screen. */
fun pressDialog(which: Int) {
    org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
    TestApp.idle()
}

/** Picks an entry of the list dialog on screen. */
fun pickDialogItem(index: Int) {
    org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
    TestApp.idle()
}

fun dialogMessage(): String =
    org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).message.toString()

/**
 * Robolectric binds every service to a null name by default, on which Media3's controller fails;
 * this binds the app's playback service to [binder] (null: a device where it does not answer).
 */
fun bindPlaybackService(binder: android.os.IBinder?) {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
        android.content.ComponentName(app, com.raltefen.MfahPlaybackService::class.java), binder)
}

/** Runs the main looper (and real time for the player's threads) until [done]. */
fun settle(seconds: Int = 40, done: () -> Boolean) = com.raltefen.TestApp.settle(seconds, 40, done = done)
