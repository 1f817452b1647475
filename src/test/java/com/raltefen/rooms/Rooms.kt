/*
 * Shared helpers for the rooms tests. They find views by visible text or hint, pump the main
 * looper while background Firebase work runs, block on Tasks, and sign users in with one fixed
 * password. They also read a document by its slash path, answer dialogs and collect started
 * activities. Most waiting goes through waitUntil, which gives up without an error, so a wait that
 * never succeeds surfaces later as a failed assert or a throwing result read.
 */
package com.raltefen.rooms

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Pre-order: the view itself comes first, then each child's subtree in child order.
 */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())

fun Activity.texts(): String = findViewById<View>(android.R.id.content).descendants().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

/**
 * Clicks the first TextView, buttons included, whose text equals text exactly; first throws if
 * nothing matches.
 */
fun Activity.tap(text: String) = findViewById<View>(android.R.id.content).descendants().filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()

fun Activity.field(hint: String): EditText = findViewById<View>(android.R.id.content).descendants().filterIsInstance<EditText>().first { it.hint.toString() == hint }

/** Lets the main looper (its clock included) and background threads run until [done] holds (at most 5 s). */
fun waitUntil(done: () -> Boolean) {
    // Each round advances the main clock by 50 ms and then sleeps 20 ms of real time; after 100
    // rounds it returns without an error.
    repeat(100) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); if (done()) return; Thread.sleep(20) }
}

/** Runs what is due on the main looper over the next half second. */
fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(5) }

/**
 * Reading result throws if the task has not completed or has failed.
 */
fun <T> Task<T>.done(): T { waitUntil { isComplete }; return result }

/**
 * signIn uses the same fixed password.
 */
fun signUp(email: String): String = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123").done().user!!.uid

/**
 * Signs out first so that the new user replaces whoever was signed in.
 */
fun signIn(email: String) { FirebaseAuth.getInstance().signOut(); FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123").done() }

/**
 * Splits at the last slash: "rooms/r1/participants/u1" reads document u1 of collection
 * rooms/r1/participants.
 */
fun doc(path: String): DocumentSnapshot = FirebaseFirestore.getInstance().collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().done()

/** Picks [label] in the newest list dialog, or presses its button of that text. */
fun choose(label: String) {
    var dialog: AlertDialog? = null
    // A dialog counts once it is showing and has either a list item or a positive (-1) or negative
    // (-2) button with that text.
    waitUntil { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.isShowing == true && (dialog!!.listView?.adapter?.let { a -> (0 until a.count).any { a.getItem(it).toString() == label } } == true || listOf(-1, -2).any { dialog!!.getButton(it)?.text == label }) }
    val d = dialog!!
    val list = d.listView
    val index = list?.adapter?.let { a -> (0 until a.count).firstOrNull { a.getItem(it).toString() == label } }
    // A matching list item takes priority over a button with the same text.
    if (index != null) list.performItemClick(list, index, index.toLong()) else listOf(-1, -2).map { d.getButton(it) }.first { it.text == label }.performClick()
    settle()
}

/** The activities started since the last call, oldest first. */
fun started(): List<Intent> = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().reversed()
