package com.raltefen.catalog

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.raltefen.CatalogStore
import com.raltefen.TestApp
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

private var runs = 0L

/** TestApp.start, then the main clock moved on past earlier tests: Robolectric restarts the clock each test, while the catalogue client paces its requests by it. */
fun startApp() { TestApp.start(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++runs)) }

/** Waits (running main-thread work and moving the main clock on) until [done] holds; the catalogue's network calls run on other threads. */
fun settle(seconds: Int = 40, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    var ok = done()
    while (!ok && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40)); Thread.sleep(20); ok = done() }
    TestApp.idle()
    check(ok) { "timed out; catalogue ${CatalogStore.state.value.phase} ${CatalogStore.state.value.errors}" }
}

fun settleCatalog() = settle { CatalogStore.state.value.let { !it.running && it.phase == "Complete" } }

fun texts(v: View): List<String> = when (v) {
    is TextView -> listOf(v.text.toString())
    is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

/** Clicks the view showing [text], or the nearest clickable row around it. */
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

fun editText(v: View): android.widget.EditText? = v as? android.widget.EditText
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
