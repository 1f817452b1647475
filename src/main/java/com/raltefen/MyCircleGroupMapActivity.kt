/*
 * Shows a satellite map centred on one group member who is sharing a recent location, polling the
 * repository every ten seconds while the screen is started. onCreate reads the group id and name
 * from the intent and builds the map, a centred marker and a top panel with two buttons. onStart
 * posts the repeating runnable. Each run calls refresh, which fetches locations, filters them into
 * eligible and updates selectedUid; renderSelection then sets the text, buttons and camera from
 * those two fields. The picker dialog changes the selection, and the marker or profile button
 * passes group id, member uid and name to MyCircleMapActivity, while onStop clears the list and
 * selection and resets the camera.
 */
package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.gestures.gestures

import java.text.DateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

class MyCircleGroupMapActivity : AppCompatActivity() {
    private val api = MyCirclesRepository()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays empty until onCreate reads the intent; a blank value closes the screen before any view
     * is built.
     */
    private var groupId = ""
    private var activeName = "Group"
    private var map: MapView? = null
    /**
     * Set right after loadStyle is called, not when the style finishes loading; every setCamera
     * call checks it.
     */
    private var mapReady = false
    private lateinit var heading: TextView
    private lateinit var detail: TextView
    private lateinit var marker: TextView
    private lateinit var choose: Button
    private lateinit var openMember: Button
    /**
     * Location maps kept by the last successful refresh; emptied on failure and in onStop.
     */
    private var eligible: List<Map<String, Any?>> = emptyList()
    private var selectedUid: String? = null
    private var activeScreen = false
    /**
     * Stops a second request from starting while one is awaiting a response; reset in the finally
     * block.
     */
    private var busy = false
    /**
     * Reposts itself ten seconds after each run; onStart removes any pending copy before posting,
     * so only one chain runs.
     */
    private val repeat = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 10_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        groupId = intent.getStringExtra("circleId").orEmpty()
        // Names are cut to 48 characters, and a blank name falls back to "Group".
        activeName = intent.getStringExtra("circleName").orEmpty().take(48).ifBlank { "Group" }
        // Returning here leaves map null, so the map calls in onStart, onStop and onDestroy are
        // skipped.
        if (groupId.isBlank() || !api.isSignedIn()) {
            finish()
            return
        }
        val root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(11, 13, 17)) }
        map = MapView(this).also { mapView ->
            root.addView(mapView, FrameLayout.LayoutParams(-1, -1))
            mapView.mapboxMap.loadStyle("mapbox://styles/mapbox/satellite-streets-v12")
            mapReady = true
            // With gestures off, the camera moves only through setCamera, so the view stays
            // centred on the selected member.
            mapView.gestures.scrollEnabled = false
            mapView.gestures.pinchToZoomEnabled = false
            mapView.gestures.rotateEnabled = false
        }
        // Fixed at the screen centre; because the camera centres on the selected member, the pin
        // sits over their position.
        marker = TextView(this).apply {
            text = "📍"
            textSize = 39f
            gravity = Gravity.CENTER
            visibility = View.GONE
            contentDescription = "Open the selected member's shared location"
            setOnClickListener { showSelected() }
        }
        root.addView(marker, FrameLayout.LayoutParams(dp(80), dp(80), Gravity.CENTER))

        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(10), dp(14), dp(12))
            setBackgroundColor(Color.argb(243, 17, 20, 29))
        }
        heading = TextView(this).apply {
            text = "MFAH MY CIRCLES · $activeName"
            setTextColor(Color.rgb(234, 197, 118)); textSize = 17f
        }
        detail = TextView(this).apply {
            text = "Checking authorized shared locations…"
            setTextColor(Color.WHITE); textSize = 13f
            setPadding(0, dp(6), 0, dp(8))
        }
        top.addView(heading); top.addView(detail)
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        choose = Button(this).apply {
            text = "Select member"; isAllCaps = false; isEnabled = false
            setOnClickListener { showMembers() }
        }
        openMember = Button(this).apply {
            text = "Profile · Calls"; isAllCaps = false; isEnabled = false
            setOnClickListener { showSelected() }
        }
        row.addView(choose, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(openMember, LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(row)
        root.addView(top, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

        val note = TextView(this).apply {
            text = "Only members sharing a fresh location appear here. Satellite map, not a live street camera."
            textSize = 11f; setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(226, 17, 20, 29))
            setPadding(dp(12), dp(10), dp(12), dp(10))
        }
        root.addView(note, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        setContentView(root)
    }

    private fun refresh() {
        // Skips when the screen is stopped, a request is in flight, or the map was never created.
        if (!activeScreen || busy || map == null) return
        busy = true
        lifecycleScope.launch {
            try {
                val response = api.call("locations", mapOf("circleId" to groupId))
                // The screen may have stopped while the call was suspended; the result is then
                // dropped.
                if (!activeScreen) return@launch
                val now = System.currentTimeMillis()
                // Keep only members with valid coordinates, a recent timestamp and a uid.
                eligible = api.maps(response["locations"]).filter { value ->
                    val lat = (value["lat"] as? Number)?.toDouble()
                    val lng = (value["lng"] as? Number)?.toDouble()
                    val updatedAt = (value["updatedAt"] as? Number)?.toLong() ?: 0L
                    // A fix counts as fresh up to 120000 ms old and at most 30000 ms ahead of the
                    // clock; with now = 1,000,000, updatedAt = 870,000 is 130,000 ms old and is
                    // dropped.
                    lat != null && lng != null && lat.isFinite() && lng.isFinite() &&
                        lat in -90.0..90.0 && lng in -180.0..180.0 &&
                        updatedAt > 0 && updatedAt <= now + 30_000 && now - updatedAt <= 120_000 &&
                        api.string(value, "uid").isNotBlank()
                }
                // Keeps the previous member if they are still eligible, otherwise picks the first
                // entry; e.g. a member who aged out is replaced by the first remaining one, and an
                // empty list gives null.
                selectedUid = if (selectedUid == null) eligible.firstOrNull()?.let { api.string(it, "uid") } else eligible.find { api.string(it, "uid") == selectedUid }?.let { api.string(it, "uid") } ?: eligible.firstOrNull()?.let { api.string(it, "uid") }
                renderSelection()
            } catch (_: Exception) {
                // renderSelection writes its "no locations" text first, and the next line replaces
                // it with the error message.
                eligible = emptyList(); selectedUid = null; renderSelection()
                detail.text = "Location unavailable. Check your My Circles connection."
            } finally { busy = false }
        }
    }

    private fun renderSelection() {
        val selected = eligible.firstOrNull { api.string(it, "uid") == selectedUid }
        choose.isEnabled = eligible.isNotEmpty(); openMember.isEnabled = selected != null
        marker.visibility = if (selected == null) View.GONE else View.VISIBLE
        if (selected == null) {
            detail.text = "No fresh, voluntary member locations (${eligible.size} active)"
            // With nothing selected, the camera returns to a whole-world view at 0,0 and zoom 1.
            if (mapReady) map!!.mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(0.0, 0.0)).zoom(1.0).build())
            return
        }
        val name = api.string(selected, "name").ifBlank { "MFAH Member" }.take(70)
        // These casts rely on refresh having kept only entries with numeric updatedAt, lat and
        // lng.
        val updatedAt = (selected["updatedAt"] as Number).toLong()
        val time = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(Date(updatedAt))
        val accuracy = (selected["accuracy"] as? Number)?.toDouble()
        val accuracyText = accuracy?.takeIf { it.isFinite() }?.let { " · ±${it.toInt()} m" }.orEmpty()
        // Battery is shown only for values 0 to 100, and 15 or lower adds LOW; e.g. 12 gives " ·
        // Battery 12% LOW".
        val battery = (selected["batteryPercent"] as? Number)?.toInt(); val batteryText = if (battery in 0..100) " · Battery $battery%${if (battery!! <= 15) " LOW" else ""}" else ""
        detail.text = "$name · Updated $time$accuracyText$batteryText · ${eligible.size} sharing"
        val latitude = (selected["lat"] as Number).toDouble(); val longitude = (selected["lng"] as Number).toDouble()
        if (mapReady) {
            // Less precise fixes get a wider view.
            val zoom = when {
                // For example, accuracy 250 m gives zoom 13, 20 m gives 16, and a missing value
                // gives 11.
                accuracy == null || accuracy > 500 -> 11.0
                accuracy > 100 -> 13.0
                accuracy > 30 -> 15.0
                else -> 16.0
            }
            map!!.mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(longitude, latitude)).zoom(zoom).build())
        }
    }

    private fun showMembers() {
        // Does nothing with an empty list, and the choose button is disabled in that case.
        if (eligible.isEmpty()) return
        val labels = eligible.map { api.string(it, "name").ifBlank { "MFAH Member" }.take(70) }
        AlertDialog.Builder(this).setTitle("Currently sharing (${eligible.size})")
            .setItems(labels.toTypedArray()) { _, which -> selectedUid = api.string(eligible[which], "uid"); renderSelection() }
            .setNegativeButton("Cancel", null).show()
    }

    private fun showSelected() {
        // Does nothing when the selected uid no longer matches an eligible entry.
        val selected = eligible.firstOrNull { api.string(it, "uid") == selectedUid } ?: return
        startActivity(Intent(this, MyCircleMapActivity::class.java)
            .putExtra("circleId", groupId)
            .putExtra("memberUid", api.string(selected, "uid"))
            .putExtra("name", api.string(selected, "name").take(70)))
    }

    /**
     * handler.post runs the first refresh right away instead of waiting ten seconds.
     */
    override fun onStart() { super.onStart(); activeScreen = true; map?.onStart(); handler.removeCallbacks(repeat); handler.post(repeat) }
    override fun onStop() {
        // Clearing the list and selection here means a later onStart shows nothing until a new
        // refresh succeeds.
        activeScreen = false; handler.removeCallbacks(repeat); eligible = emptyList(); selectedUid = null
        // onStop may run before the views exist, so the marker is touched only after an
        // initialization check.
        if (::marker.isInitialized) marker.visibility = View.GONE
        map?.let {
            if (mapReady) it.mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(0.0, 0.0)).zoom(1.0).build())
            it.onStop()
        }
        super.onStop()
    }
    override fun onDestroy() { handler.removeCallbacks(repeat); map?.onDestroy(); super.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); map?.onLowMemory() }
    /**
     * Scales by screen density and truncates; e.g. at density 2.75, dp(14) gives 38 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
