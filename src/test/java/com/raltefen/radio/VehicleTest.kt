package com.raltefen.radio

import android.content.pm.PackageManager
import com.raltefen.PalmerVehicleGate
import com.raltefen.TestApp
import com.raltefen.automotive.MfahAutomotiveEngine
import com.raltefen.automotive.MfahAutomotiveSurface
import com.raltefen.automotive.MfahCarDisplayClass
import com.raltefen.automotive.MfahCarPlatform
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class VehicleTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The engine must classify this 1200 by 700 dp screen as WIDE.
     */
    @Test
    @Config(qualifiers = "w1200dp-h700dp")
    fun aCarOffersDriverAudioAndOnlyTheVideoSurfacesItSupports() {
        TestApp.start()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        val engine = MfahAutomotiveEngine(app)
        val plain = engine.createExperience()
        assertEquals(listOf(MfahCarPlatform.ANDROID_AUTOMOTIVE, MfahCarDisplayClass.WIDE), listOf(plain.vehicle.platform, plain.vehicle.displayClass))
        // Without the parked-video flag, driver audio is the only surface offered.
        assertEquals(setOf(MfahAutomotiveSurface.DRIVER_AUDIO), plain.surfaces)
        assertEquals(setOf(MfahAutomotiveSurface.DRIVER_AUDIO, MfahAutomotiveSurface.PARKED_VIDEO),
            engine.createExperience(supportsVideoWhileParked = true).surfaces)
    }

    @Test
    fun theGateReportsRestrictedOffCarsAndFollowsTheCarOnOne() {
        TestApp.start()
        val seen = mutableListOf<Boolean>()
        // Off a car, starting the gate and stopping it at once yields one false for each call.
        PalmerVehicleGate(app) { seen += it }.apply { start(); stop() }
        assertEquals(listOf(false, false), seen)

        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        android.car.StandInVehicle.reset(parked = false)
        ShadowServiceManager.addBinderService("car_service", android.car.ICar::class.java, android.car.StandInVehicle.service)
        seen.clear()
        val gate = PalmerVehicleGate(app) { seen += it }
        gate.start()
        // Start yields two reports before the parked state changes; the why lambda supplies the
        // list for the timeout message.
        settle(5, why = { seen }) { seen.size == 2 }
        android.car.StandInVehicle.parked = true
        settle(5, why = { seen }) { seen.size == 3 }
        gate.stop()
        android.car.StandInVehicle.parked = false
        // Idling before the assert lets any late report arrive; only one false follows the parked
        // true, although both stop() and unparking came after it.
        TestApp.idle()
        assertEquals(listOf(false, false, true, false), seen)
    }
}
