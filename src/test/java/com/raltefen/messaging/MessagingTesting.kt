/*
 * Shared helpers for the messaging tests: access to the application and Firestore, waiting on
 * asynchronous work, signing up and signing in members, reading documents synchronously, launching
 * activities and walking view trees. Every helper idles or settles after the work it starts, so a
 * caller can read the result on the next line.
 */
package com.raltefen.messaging

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.raltefen.TestApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A getter rather than a stored value, so each access sees the current test's application and
 * Firestore instance.
 */
val app get() = RuntimeEnvironment.getApplication()
val db get() = FirebaseFirestore.getInstance()

/** Runs main-thread work until [done] holds; the stand-in server answers on other threads. */
fun settle(seconds: Int = 15, done: () -> Boolean) =
    TestApp.settle(seconds, why = { "last toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}" }, done = done)

/**
 * Runs a suspend block to completion through TestApp with a 15-second limit and returns its
 * result.
 */
fun <T> call(block: suspend () -> T): T = TestApp.call(15, block)

/** Members signed up with a profile each (uids returned); the last one stays signed in. */
fun members(vararg names: String): List<String> {
    TestApp.start()
    // Grants the notification permission so the tests' notifications can be posted.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    return names.map { name ->
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("$name@example.com", "secret123"); TestApp.idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // The tests rely on lastSeen 1_000L and online false, for example when checking the
        // last-seen text.
        db.collection("users").document(uid).set(mapOf("displayName" to name, "lastSeen" to 1_000L, "online" to false)); TestApp.idle()
        uid
    }
}

fun signIn(name: String) { FirebaseAuth.getInstance().signInWithEmailAndPassword("$name@example.com", "secret123"); TestApp.idle() }

/**
 * Splits the path at its last slash: "users/a/friends/b" reads document b of collection
 * "users/a/friends". It then waits until the read completes.
 */
fun doc(path: String): DocumentSnapshot = db.collection(path.substringBeforeLast('/')).document(path.substringAfterLast('/')).get().let { t -> settle { t.isComplete }; t.result }
fun docs(path: String): QuerySnapshot = db.collection(path).get().let { t -> settle { t.isComplete }; t.result }

fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T = Robolectric.buildActivity(type, intent).setup().get().also { TestApp.idle() }

fun views(root: View): List<View> = listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
