package com.raltefen.catalog

import android.view.View
import android.view.ViewGroup
import com.raltefen.CatalogStore
import com.raltefen.TestApp
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

private var runs = 0L

/** TestApp.start, then the main clock moved on past earlier tests: Robolectric restarts the clock each test, while the catalogue client paces its requests by it. */
fun startApp() { TestApp.start(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(++runs)) }

/** Waits (running main-thread work and moving the main clock on) until [done] holds; the catalogue's network calls run on other threads. */
fun settle(seconds: Int = 40, done: () -> Boolean) =
    TestApp.settle(seconds, 40, { "catalogue ${CatalogStore.state.value.phase} ${CatalogStore.state.value.errors}" }, done).also { TestApp.idle() }

fun settleCatalog() = settle { CatalogStore.state.value.let { !it.running && it.phase == "Complete" } }

fun texts(v: View) = TestApp.texts(v)

fun click(root: View, text: String) = TestApp.click(root, text)

fun editText(v: View): android.widget.EditText? = v as? android.widget.EditText
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }
