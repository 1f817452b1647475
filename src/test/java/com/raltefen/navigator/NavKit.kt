package com.raltefen.navigator

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.google.firebase.auth.FirebaseAuth
import com.raltefen.TestApp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Signs members in, places the device, and finds, waits for and taps views of the navigator screens. */
object NavKit {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun signIn(email: String): String {
        FirebaseAuth.getInstance().signOut()
        val auth = FirebaseAuth.getInstance()
        if (auth.accounts[email] == null) auth.createUserWithEmailAndPassword(email, "secret123")
        else auth.signInWithEmailAndPassword(email, "secret123")
        TestApp.idle()
        return auth.currentUser!!.uid
    }

    /** Grants location and puts the device at lat/lng (a fresh GPS fix). */
    fun placeDevice(lat: Double, lng: Double) {
        shadowOf(app as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val manager = app.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 12f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
    }

    fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** A finger's touch, down and up, at the centre of [view] as the window sees it: what lies on top there takes it. */
    fun touch(a: Activity, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val (x, y) = at[0] + view.width / 2f to at[1] + view.height / 2f
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            a.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        }
        TestApp.idle()
    }

    fun texts(root: View): String = views(root).filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    fun texts(a: Activity) = texts(a.window.decorView)

    fun tap(a: Activity, label: String) {
        waitFor(label) { views(a.window.decorView).any { it is TextView && it.text.toString() == label } }
        views(a.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()
        TestApp.idle()
    }

    /** Runs main-looper work until [done] holds; backend calls answer on other threads. */
    fun waitFor(what: String, done: () -> Boolean) = TestApp.settle(8, 0, { "waiting for $what" }, done)

    fun waitText(a: Activity, part: String) = waitFor(part) { part in texts(a) }

    /** The dialog shown last (AndroidX). */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun pick(item: String) {
        val list = dialog().listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(item) }
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
        TestApp.idle()
    }

    fun press(which: Int) { dialog().getButton(which).performClick(); TestApp.idle() }
}
