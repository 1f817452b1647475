package com.raltefen.hubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.raltefen.TestApp

/** This view and every view under it, depth first. */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())

fun Activity.views(): List<View> = findViewById<View>(android.R.id.content).descendants()

fun Activity.texts(): String = views().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

/** Clicks the view showing [text], or the nearest view above it that takes clicks. */
fun Activity.tap(text: String) {
    var view: View = views().filterIsInstance<TextView>().first { it.text.toString() == text }
    while (!view.hasOnClickListeners() && view.parent is View) view = view.parent as View
    view.performClick()
}

/** Lets background threads and the main looper (its clock included) run until [done] holds (at most 20 s). */
fun waitUntil(done: () -> Boolean) {
    runCatching { TestApp.settle(20, 50, done = done) }
    TestApp.idle()
}

fun <T> Task<T>.done(): T { waitUntil { isComplete }; return result }

fun signUp(email: String = "member@example.com"): String =
    FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123").done().user!!.uid
