/*
 * Tells a callback whether full, unrestricted UI is allowed, reporting true only on an automotive
 * device (API 29+) whose car UX restrictions do not require distraction optimization. start
 * connects to the car service, whose callback fetches the restrictions manager, registers a
 * listener and reports the current state. The active flag, set by start and cleared by stop,
 * silences callbacks arriving after stop.
 */
package com.raltefen

import android.car.Car
import android.car.drivingstate.CarUxRestrictionsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

class PalmerVehicleGate(
    private val context: Context,
    private val changed: (Boolean) -> Unit,
) {
    private var active = false
    private var car: Car? = null
    private var restrictions: CarUxRestrictionsManager? = null

    fun start() {
        active = true
        // Reports false at once so callers stay restricted until the car confirms otherwise; on
        // other devices this is the only report.
        changed(false)
        val automotive = Build.VERSION.SDK_INT >= 29 &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
        if (!automotive) {
            return
        }
        runCatching {
            car = Car.createCar(context, null, 0L) { connectedCar, ready ->
                if (!active) return@createCar
                if (!ready) {
                    changed(false)
                    return@createCar
                }
                runCatching {
                    val manager = connectedCar.getCarManager(Car.CAR_UX_RESTRICTION_SERVICE) as CarUxRestrictionsManager
                    restrictions = manager
                    manager.registerListener { uxRestrictions ->
                        if (active) changed(!uxRestrictions.isRequiresDistractionOptimization)
                    }
                    val current = restrictions?.currentCarUxRestrictions
                    // A missing current state counts as restricted, so true needs a known,
                    // unrestricted state.
                    changed(current != null && !current.isRequiresDistractionOptimization)
                }.onFailure {
                    changed(false)
                }
            }
        }.onFailure {
            changed(false)
        }
    }

    fun stop() {
        active = false
        changed(false)
        runCatching { restrictions?.unregisterListener() }
        restrictions = null
        car?.disconnect()
        car = null
    }
}
