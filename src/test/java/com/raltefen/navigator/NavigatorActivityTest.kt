/*
 * Tests for NavigatorActivity under Robolectric, with TestApp.start run before each test. A test
 * may first place the device through NavKit, then launches the screen and drives it with clicks or
 * editor actions. It waits for the place, transit or sponsored lists to fill, because backend
 * answers arrive asynchronously. It then asserts on adapter contents, bound row texts, card
 * visibility, toasts and started intents. The private `list` helper forces layout so rows exist
 * before `shows` or `getChildAt` reads them.
 */
package com.raltefen.navigator

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.raltefen.MyCirclesActivity
import com.raltefen.NavigatorActivity
import com.raltefen.NavigatorBusinessApplicationActivity
import com.raltefen.R
import com.raltefen.TestApp
import com.raltefen.navigator.NavKit.placeDevice
import com.raltefen.navigator.NavKit.texts
import com.raltefen.navigator.NavKit.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigatorActivityTest {
    @Before fun start() = TestApp.start()

    /**
     * `setup()` carries the activity through create, start and resume; the idle after it runs work
     * posted during setup before any assertion reads the screen.
     */
    private fun launch() = Robolectric.buildActivity(NavigatorActivity::class.java).setup().get().also { TestApp.idle() }

    /**
     * A RecyclerView binds no child rows until it is laid out. `measure(0, 0)` passes unspecified
     * specs, and the 1080x4000 layout gives room, so rows within that height are bound and
     * readable.
     */
    private fun NavigatorActivity.list(id: Int) = findViewById<RecyclerView>(id).also {
        it.measure(0, 0); it.layout(0, 0, 1080, 4000)
    }

    /**
     * True when any bound row's combined TextView texts contain `part`. Rows beyond the 4000-pixel
     * layout are never checked.
     */
    private fun NavigatorActivity.shows(id: Int, part: String) =
        list(id).let { rv -> (0 until rv.childCount).any { part in texts(rv.getChildAt(it)) } }

    @Test
    fun searchFindsPlacesNearestFirstAndNavigatingShowsDistanceAndTime() {
        placeDevice(40.7580, -73.9855)
        val screen = launch()
        // The location card shows the fix from `placeDevice` at five decimals, so 40.7580 reads as
        // "40.75800".
        assertEquals("40.75800, -73.98550", screen.findViewById<android.widget.TextView>(R.id.tvCurrentLocation).text.toString())
        // Firing IME_ACTION_SEARCH on the field starts the search the way a keyboard Search key
        // would.
        screen.findViewById<EditText>(R.id.etSearch).apply { setText("fuel"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // The search answers off the main thread, so the test waits for exactly three results
        // before reading the list.
        waitFor("fuel places") { screen.placeAdapter.itemCount == 3 }
        // Results must come nearest first, so Harbor Fuel, the closest, leads.
        assertEquals(listOf("Harbor Fuel", "Midtown Gas & Go", "Lakeview Fuel"), screen.placeAdapter.currentList.map { it.name })

        // Tapping the first bound row starts navigation to Harbor Fuel.
        screen.list(R.id.rvNearby).getChildAt(0).performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.navInfoCard).visibility)
        assertEquals("Harbor Fuel", screen.findViewById<android.widget.TextView>(R.id.tvManeuverStreet).text.toString())
        // The distance is shown in miles to one decimal.
        assertEquals("0.1 mi", screen.findViewById<android.widget.TextView>(R.id.tvDistance).text.toString())
        // While the route runs its card lies above the sheet: End takes a finger's touch at its centre.
        TestApp.idle()
        NavKit.touch(screen, screen.findViewById(R.id.btnEndNav))
        // Ending the route hides both the info card and the maneuver card.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.navInfoCard).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.maneuverCard).visibility)
    }

    @Test
    fun aSignedInMemberSeesSponsoredBusinessesNearbyAndCanNavigateToOne() {
        // The member is signed in before launch, because the sponsored row appears in this
        // signed-in test.
        NavKit.signIn("driver@example.com")
        // A sponsor whose ad is paid: only a test puts one on the stand-in's books (its billing never completes).
        standin.BusinessAdsApi.businesses["b-sponsor-1"] = org.json.JSONObject().put("id", "b-sponsor-1").put("ownerUid", "")
            .put("status", "approved").put("adActive", true).put("name", "Eighth Avenue Fuel Stop").put("category", "fuel")
            .put("street", "700 8th Ave").put("city", "New York").put("lat", 40.7595).put("lng", -73.9890)
        // From here the sponsor at 40.7595, -73.9890 lies about 0.0015° × 69 ≈ 0.10 mi north and
        // 0.0035° × 52.4 ≈ 0.18 mi west, roughly 0.21 mi straight-line, which the row shows as
        // "0.2 mi".
        placeDevice(40.7580, -73.9855)
        val screen = launch()
        screen.findViewById<View>(R.id.actionFuel).performClick()
        // The sponsored list stays hidden until the answer arrives, so its visibility is the
        // signal to read it.
        waitFor("sponsored row") { screen.findViewById<View>(R.id.rvSponsoredBusinesses).visibility == View.VISIBLE }
        val row = screen.list(R.id.rvSponsoredBusinesses).getChildAt(0)
        assertTrue("Eighth Avenue Fuel Stop" in texts(row) && "0.2 mi" in texts(row))
        // The row's own navigate button opens navigation without tapping the row itself.
        row.findViewById<View>(R.id.btnNearbyNavigate).performClick()
        assertEquals("Eighth Avenue Fuel Stop", screen.findViewById<android.widget.TextView>(R.id.tvManeuverStreet).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.navInfoCard).visibility)
    }

    @Test
    fun evModeListsNearbyChargersWithAvailability() {
        placeDevice(40.7580, -73.9855)
        val screen = launch()
        screen.findViewById<View>(R.id.modeEV).performClick()
        // EV mode replaces the list with charger sites; two are expected here.
        waitFor("chargers") { screen.placeAdapter.itemCount == 2 }
        assertTrue(screen.shows(R.id.rvNearby, "3 of 8 chargers available"))
        // A site with no free charger is still listed, showing "0 of 4".
        assertTrue(screen.shows(R.id.rvNearby, "0 of 4 chargers available"))
    }

    @Test
    fun transitModeShowsOperatorsAndStopsAndAnOperatorsRoutes() {
        placeDevice(40.7580, -73.9855)
        val screen = launch()
        screen.findViewById<View>(R.id.modeTransit).performClick()
        // Transit mode fills two lists: operators in the transit adapter and stops in the place
        // adapter.
        waitFor("operators and stops") { screen.transitAdapter.itemCount == 2 && screen.placeAdapter.itemCount == 3 }
        assertEquals("45 St & Broadway", screen.placeAdapter.currentList.first().name)
        assertTrue(screen.shows(R.id.rvTransit, "Metro Transit"))

        // Tapping an operator swaps its list for that operator's routes, such as M7, and narrows
        // the stops to its own two.
        screen.list(R.id.rvTransit).getChildAt(0).performClick()
        waitFor("routes") { screen.transitAdapter.currentList.any { it.optString("short_name") == "M7" } }
        waitFor("operator's stops") { screen.placeAdapter.itemCount == 2 }
        assertEquals("o-dr5r-metrotransit", screen.selectedTransitOperator)
    }

    @Test
    fun withoutALocationNearbySearchIsRefusedWithAMessage() {
        // No `placeDevice` call is made here, so the screen has no location fix to search from.
        val screen = launch()
        screen.findViewById<View>(R.id.actionFuel).performClick()
        assertEquals("Location unavailable. Allow location to search nearby.", ShadowToast.getTextOfLatestToast())
        // The refused search leaves the place list empty.
        assertEquals(0, screen.placeAdapter.itemCount)
    }

    @Test
    fun myCirclesAndBusinessEntriesOpenTheirScreens() {
        val screen = launch()
        screen.findViewById<View>(R.id.btnMyCircles).performClick()
        // `nextStartedActivity` removes each intent as it is read, so every assertion checks the
        // intent started by the click just before it.
        assertEquals(MyCirclesActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<View>(R.id.actionBusinessAds).performClick()
        assertEquals(NavigatorBusinessApplicationActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<View>(R.id.btnApplyBusiness).performClick()
        assertEquals(NavigatorBusinessApplicationActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
