// Stand-in for Play Services fused location (its client needs Google Play services on the device): reports the fixes the platform LocationManager's enabled providers give, to each registered callback on its looper.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minInterval = intervalMillis
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minInterval = millis }
        /**
         * Ignored here, so fixes are never batched; Play Services may hold fixes and deliver them
         * together up to this delay.
         */
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun build() = LocationRequest(priority, intervalMillis, minInterval)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) = Unit
}

class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        manager.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }.forEach {
            // Priority and the desired interval go unused here; Play Services paces updates by the
            // interval and picks sources by priority.
            manager.requestLocationUpdates(it, request.minUpdateIntervalMillis, 0f, listener, looper)
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let(manager::removeUpdates)
        return Tasks.forResult(null)
    }
}

object LocationServices {
    @JvmStatic fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}
