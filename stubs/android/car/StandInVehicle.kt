// Stand-in for the vehicle's car service (the "car_service" binder that android.car's Car connects to; there is no car
// here): registered with the service manager as "car_service" (by the test host), it serves the UX-restrictions service with the vehicle's state, parked
// (unrestricted) or moving (distraction optimization required), and tells registered listeners when it changes.
package android.car

import android.car.drivingstate.CarUxRestrictions
import android.car.drivingstate.ICarUxRestrictionsChangeListener
import android.car.drivingstate.ICarUxRestrictionsManager
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock

object StandInVehicle {
    private val listeners = mutableListOf<ICarUxRestrictionsChangeListener>()

    var parked = true
        set(value) {
            field = value
            listeners.toList().forEach { it.onUxRestrictionsChanged(current()) }
        }

    private fun current(): CarUxRestrictions = CarUxRestrictions.Builder(
        !parked,
        if (parked) CarUxRestrictions.UX_RESTRICTIONS_BASELINE else CarUxRestrictions.UX_RESTRICTIONS_FULLY_RESTRICTED,
        SystemClock.elapsedRealtimeNanos(),
    ).build()

    private val uxRestrictions = object : ICarUxRestrictionsManager.Default() {
        val binder = Binder().also { it.attachInterface(this, ICarUxRestrictionsManager.DESCRIPTOR) }
        override fun asBinder(): IBinder = binder
        override fun registerUxRestrictionsChangeListener(listener: ICarUxRestrictionsChangeListener, displayId: Int) {
            listeners += listener
        }
        override fun unregisterUxRestrictionsChangeListener(listener: ICarUxRestrictionsChangeListener) {
            listeners -= listener
        }
        override fun getCurrentUxRestrictions(displayId: Int): CarUxRestrictions = current()
    }

    /** The car service's interface, to register as "car_service". */
    val service: ICar = object : ICar.Default() {
        val binder = Binder().also { it.attachInterface(this, ICar.DESCRIPTOR) }
        override fun asBinder(): IBinder = binder
        override fun getCarService(name: String): IBinder? =
            if (name == Car.CAR_UX_RESTRICTION_SERVICE) uxRestrictions.binder else null
    }

    /** A fresh vehicle in the given state, with no listeners. */
    fun reset(parked: Boolean) {
        listeners.clear()
        this.parked = parked
    }
}
