/*
 * Test helpers for the phone screens. They sign a member in, walk the view tree depth first, and
 * match a TextView by a text substring or an exact hint. They idle until a view or toast appears,
 * then type or click on what they found.
 */
package com.raltefen.phone

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.raltefen.TestApp
import org.robolectric.shadows.ShadowToast

/** Signs a member in and finds, waits for and taps the code-built views of the phone screens. */
object PhoneKit {
    /**
     * Creates the account rather than signing in, then idles and returns the current uid.
     */
    fun signIn(email: String = "caller@example.com"): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123")
        TestApp.idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Walks the tree depth first, with each parent listed before its children.
     */
    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Matches a substring of the text, or the hint exactly. The first match in tree order wins, so
     * a broad `part` can hit an earlier view.
     */
    fun text(root: View, part: String): TextView? = views(root).filterIsInstance<TextView>().firstOrNull { part in it.text.toString() || part == it.hint?.toString() }

    /**
     * Fails with the searched text when nothing matches.
     */
    fun find(a: Activity, part: String): TextView = text(a.window.decorView, part) ?: error("no view with \"$part\"")

    fun shows(a: Activity, part: String) = text(a.window.decorView, part) != null

    /** Runs main-looper work until [done] holds; backend calls answer on another thread. */
    fun waitFor(what: String, done: () -> Boolean) =
        TestApp.settle(8, 0, { "waiting for $what (last toast: ${ShadowToast.getTextOfLatestToast()})" }, done)

    fun waitFor(a: Activity, part: String) = waitFor(part) { shows(a, part) }

    /**
     * Only the latest toast is checked, so a toast followed by a newer one before the check is
     * missed.
     */
    fun waitToast(part: String) = waitFor("toast $part") { ShadowToast.getTextOfLatestToast()?.contains(part) == true }

    /**
     * Finds the field by its hint and replaces its whole text.
     */
    fun type(a: Activity, hint: String, value: String) = find(a, hint).setText(value)
}
