package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import standin.StandInServer

/** What the device does before the app's code runs: the manifest's providers start (Firebase), the backends are up. */
object TestApp {
    fun start() {
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        FirebaseFirestore.reset()
        FirebaseAuth.reset()
        StandInServer.start()
        // Robolectric hands a bound service no component name, which Media3's controllers need.
        val app = RuntimeEnvironment.getApplication()
        for (service in listOf(MfahPlaybackService::class.java, RadioPlaybackService::class.java)) {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, service), null)
        }
    }

    /** Runs what is posted to the main thread (task completions, listeners). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The texts of [v] and the views inside it, in order. */
    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clicks the view showing [text], or the nearest clickable view around it. */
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

    /** Runs main-thread work, moving its clock on [stepMs] at a time, until [done] holds (backends, players and
     *  lookups answer on other threads); fails after [seconds], saying [why]. */
    fun settle(seconds: Int = 20, stepMs: Long = 20, why: () -> Any? = { "" }, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        var ok = done() // once a turn: a check may take what it finds (the next started activity)
        while (!ok && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); Thread.sleep(10); ok = done() }
        check(ok) { "timed out ${why()}" }
    }

    /** Runs a suspending call of the app's on the main thread, as its screens do, and hands back its result. */
    fun <T> call(seconds: Int = 20, block: suspend () -> T): T {
        var out: Result<T>? = null
        CoroutineScope(Dispatchers.Main.immediate).launch { out = runCatching { block() } }
        settle(seconds) { out != null }
        return out!!.getOrThrow()
    }
}
