package com.raltefen

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/** One circle member's shared location on the map, refreshed every 10 s while shown. */
class MyCircleMapActivity : AppCompatActivity() {
    private val api = MyCirclesRepository()
    private val handler = Handler(Looper.getMainLooper())
    private var circleId = ""
    private var memberUid = ""
    private var memberName = ""
    private var map: MapView? = null
    private lateinit var detail: TextView
    private var busy = false
    private val repeat = object : Runnable {
        override fun run() { refresh(); handler.postDelayed(this, 10_000) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        circleId = intent.getStringExtra("circleId").orEmpty()
        memberUid = intent.getStringExtra("memberUid").orEmpty()
        memberName = intent.getStringExtra("name").orEmpty().take(70).ifBlank { "MFAH Member" }
        if (circleId.isBlank() || memberUid.isBlank() || !api.isSignedIn()) { finish(); return }
        val root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(11, 13, 17)) }
        map = MapView(this).also {
            root.addView(it, FrameLayout.LayoutParams(-1, -1))
            it.mapboxMap.loadStyle("mapbox://styles/mapbox/satellite-streets-v12")
        }
        val top = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.argb(243, 17, 20, 29))
            setPadding(28, 20, 28, 24)
        }
        top.addView(TextView(this).apply { text = "MFAH MY CIRCLES · $memberName"; textSize = 17f; setTextColor(Color.rgb(234, 197, 118)) })
        detail = TextView(this).apply { text = "Checking $memberName's shared location…"; textSize = 13f; setTextColor(Color.WHITE) }
        top.addView(detail)
        root.addView(top, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        setContentView(root)
    }

    private fun refresh() {
        if (busy || map == null) return
        busy = true
        lifecycleScope.launch {
            try {
                val now = System.currentTimeMillis()
                // Only a fix of this member at most 120 s old is shown.
                val fix = api.maps(api.call("locations", mapOf("circleId" to circleId))["locations"]).firstOrNull {
                    api.string(it, "uid") == memberUid && now - ((it["updatedAt"] as? Number)?.toLong() ?: 0L) in -30_000..120_000
                }
                if (fix == null) {
                    detail.text = "$memberName is not sharing a fresh location"
                    map?.mapboxMap?.setCamera(CameraOptions.Builder().center(Point.fromLngLat(0.0, 0.0)).zoom(1.0).build())
                    return@launch
                }
                val accuracy = (fix["accuracy"] as? Number)?.toInt()
                val battery = (fix["batteryPercent"] as? Number)?.toInt()
                detail.text = "$memberName · Updated ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date((fix["updatedAt"] as Number).toLong()))}" +
                    (accuracy?.let { " · ±$it m" } ?: "") + (battery?.let { " · Battery $it%" } ?: "")
                map?.mapboxMap?.setCamera(CameraOptions.Builder()
                    .center(Point.fromLngLat(api.number(fix, "lng"), api.number(fix, "lat"))).zoom(16.0).build())
            } catch (_: Exception) {
                detail.text = "Location unavailable. Check your My Circles connection."
            } finally { busy = false }
        }
    }

    override fun onStart() { super.onStart(); map?.onStart(); handler.removeCallbacks(repeat); handler.post(repeat) }
    override fun onStop() { handler.removeCallbacks(repeat); map?.onStop(); super.onStop() }
    override fun onDestroy() { handler.removeCallbacks(repeat); map?.onDestroy(); super.onDestroy() }
}
