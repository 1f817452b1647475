package com.raltefen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.raltefen.databinding.ActivityNavigatorBinding
import com.raltefen.databinding.NavigatorBottomSheetBinding
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/** MFAH Navigator: map, place search, travel modes, transit, nearby and sponsored businesses. */
class NavigatorActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNavigatorBinding
    private lateinit var sheet: NavigatorBottomSheetBinding
    val viewModel: NavigatorViewModel by lazy {
        ViewModelProvider(this, NavigatorViewModelFactory(NavigatorRepository()))[NavigatorViewModel::class.java]
    }
    /** "drive", "walk", "transit" or "ev". */
    var currentMode = "drive"
    var nearbyTransitStops: List<NavigatorPlace> = emptyList()
    var selectedTransitOperator: String? = null
    var quickSearchInProgress = false
    val placeAdapter = NavigatorPlaceAdapter { navigateTo(it.name, it.latitude, it.longitude) }
    val transitAdapter = NavigatorTransitAdapter { openOperator(it) }
    private val sponsoredAdapter = NavigatorNearbyBusinessAdapter { navigateTo(it.name, it.latitude, it.longitude) }
    private val sponsoredRepo =
        NavigatorNearbyPlacesRepository(NavigatorBusinessAdsRepository.endpoint + "/nearby") { NavigatorBusinessAdsRepository.token() }
    private var here: Location? = null
    private var satellite = false

    private val voiceSearch = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let { binding.etSearch.setText(it); runSearch() }
    }

    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { if (it.values.any { granted -> granted }) locate() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNavigatorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        sheet = NavigatorBottomSheetBinding.inflate(layoutInflater, binding.navigatorRoot, false)
        binding.navigatorRoot.addView(sheet.root, CoordinatorLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { behavior = BottomSheetBehavior<View>().apply { peekHeight = (180 * resources.displayMetrics.density).toInt() } })
        sheet.rvNearby.layoutManager = LinearLayoutManager(this); sheet.rvNearby.adapter = placeAdapter
        sheet.rvTransit.layoutManager = LinearLayoutManager(this); sheet.rvTransit.adapter = transitAdapter
        sheet.rvSponsoredBusinesses.layoutManager = LinearLayoutManager(this); sheet.rvSponsoredBusinesses.adapter = sponsoredAdapter
        showSponsored(emptyList())
        binding.mapView.mapboxMap.loadStyle(STREETS)

        binding.btnBack.setOnClickListener { finish() }
        binding.etSearch.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE).also { if (it) runSearch() }
        }
        binding.btnVoiceSearch.setOnClickListener {
            runCatching { voiceSearch.launch(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)) }
                .onFailure { info("Voice search is not available on this device") }
        }
        binding.modeDrive.setOnClickListener { setMode("drive") }
        binding.modeWalk.setOnClickListener { setMode("walk") }
        binding.modeTransit.setOnClickListener { setMode("transit") }
        binding.modeEV.setOnClickListener { setMode("ev") }
        binding.actionHome.setOnClickListener { binding.etSearch.setText("Home"); runSearch() }
        binding.actionWork.setOnClickListener { binding.etSearch.setText("Work"); runSearch() }
        binding.actionFuel.setOnClickListener { quickSearch("fuel") }
        binding.actionParking.setOnClickListener { quickSearch("parking") }
        binding.actionBusinessAds.setOnClickListener { startActivity(Intent(this, NavigatorBusinessApplicationActivity::class.java)) }
        sheet.btnApplyBusiness.setOnClickListener { startActivity(Intent(this, NavigatorBusinessApplicationActivity::class.java)) }
        binding.btnMyCircles.setOnClickListener { startActivity(Intent(this, MyCirclesActivity::class.java)) }
        binding.fabRecenter.setOnClickListener { locate() }
        binding.fabLayer.setOnClickListener {
            satellite = !satellite
            binding.mapView.mapboxMap.loadStyle(if (satellite) SATELLITE else STREETS)
        }
        binding.btnEndNav.setOnClickListener {
            binding.navInfoCard.visibility = View.GONE; binding.maneuverCard.visibility = View.GONE
        }
        setMode("drive")
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { observeErrors() }
                launch { observeUiState() }
                launch { observePlaces() }
                launch { observeTransitAgencies() }
                launch { observeNearbyStops() }
                launch { observeTransitRoutes() }
            }
        }
        locate()
    }

    override fun onStart() { super.onStart(); binding.mapView.onStart() }
    override fun onStop() { binding.mapView.onStop(); super.onStop() }
    override fun onDestroy() { binding.mapView.onDestroy(); super.onDestroy() }
    override fun onLowMemory() { super.onLowMemory(); binding.mapView.onLowMemory() }

    /** Shows the stops of the current transit search whose name or address holds the query. */
    fun showTransitStops(query: String) {
        placeAdapter.submitList(nearbyTransitStops.filter {
            query.isBlank() || it.name.contains(query, true) || it.address.contains(query, true)
        })
    }

    fun showTransitRoutes(response: JSONObject) {
        val routes = response.optJSONArray("routes") ?: return
        transitAdapter.submitList((0 until routes.length()).mapNotNull(routes::optJSONObject))
    }

    private fun openOperator(item: JSONObject) {
        // Routes carry no onestop_id; only operators open their routes and stops.
        val id = item.optString("onestop_id").ifBlank { return }
        selectedTransitOperator = id
        viewModel.getTransitRoutes(id)
        here?.let { viewModel.discoverNearbyStops(it.latitude, it.longitude, id) }
    }

    private fun setMode(mode: String) {
        currentMode = mode
        mapOf("drive" to binding.modeDrive, "walk" to binding.modeWalk, "transit" to binding.modeTransit, "ev" to binding.modeEV)
            .forEach { (key, view) -> view.setTextColor(if (key == mode) Color.rgb(244, 193, 90) else Color.WHITE) }
        val at = here
        when (mode) {
            "transit" -> {
                selectedTransitOperator = null
                if (at == null) return info("Location unavailable. Allow location to find nearby transit.")
                viewModel.discoverNearbyTransit(at.latitude, at.longitude)
                viewModel.discoverNearbyStops(at.latitude, at.longitude)
                showTransitStops(binding.etSearch.text.toString().trim())
            }
            "ev" -> quickSearch("ev_station")
            else -> placeAdapter.submitList(viewModel.places.value)
        }
    }

    private fun runSearch() {
        val query = binding.etSearch.text.toString().trim()
        if (currentMode == "transit") return showTransitStops(query)
        viewModel.search(query, here?.latitude, here?.longitude)
        loadSponsored(query)
    }

    private fun quickSearch(category: String) {
        val at = here ?: return info("Location unavailable. Allow location to search nearby.")
        quickSearchInProgress = true
        viewModel.searchNearby(category, at.latitude, at.longitude)
        loadSponsored(category)
    }

    private fun loadSponsored(category: String) {
        val at = here
        if (at == null || category.isBlank()) return
        lifecycleScope.launch {
            showSponsored(runCatching { sponsoredRepo.search(category, at.latitude, at.longitude) }.getOrDefault(emptyList()))
        }
    }

    private fun showSponsored(list: List<NavigatorNearbyBusiness>) {
        sponsoredAdapter.submitList(list)
        val shown = if (list.isEmpty()) View.GONE else View.VISIBLE
        sheet.sponsoredHeader.visibility = shown; sheet.rvSponsoredBusinesses.visibility = shown
    }

    /** Shows the straight-line distance and time to a destination at the current mode's speed. */
    private fun navigateTo(name: String, lat: Double, lng: Double) {
        camera(lat, lng, 15.0)
        val at = here ?: return info("Location unavailable. Allow location for directions to $name.")
        val result = FloatArray(1)
        Location.distanceBetween(at.latitude, at.longitude, lat, lng, result)
        val km = result[0] / 1000.0
        val kmh = when (currentMode) { "walk" -> 5.0; "transit" -> 25.0; else -> 45.0 }
        val minutes = Math.max(1L, Math.round(km / kmh * 60))
        binding.tvManeuverStreet.text = name
        binding.tvManeuverDistance.text = String.format(Locale.US, "%.1f mi", km * 0.621371)
        binding.tvDistance.text = String.format(Locale.US, "%.1f mi", km * 0.621371)
        binding.tvDuration.text = "$minutes min"
        binding.tvEta.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(System.currentTimeMillis() + minutes * 60_000))
        binding.maneuverCard.visibility = View.VISIBLE; binding.navInfoCard.visibility = View.VISIBLE
    }

    /** Reads the newest last-known fix of the enabled providers; asks for the permission first. */
    private fun locate() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            binding.tvCurrentLocation.text = "Location permission needed"
            return locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        val manager = getSystemService(LocationManager::class.java)
        here = manager.getProviders(true).mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: here
        val at = here ?: run { binding.tvCurrentLocation.text = "Location unavailable"; return }
        binding.tvCurrentLocation.text = String.format(Locale.US, "%.5f, %.5f", at.latitude, at.longitude)
        camera(at.latitude, at.longitude, 14.0)
    }

    private fun camera(lat: Double, lng: Double, zoom: Double) =
        binding.mapView.mapboxMap.setCamera(CameraOptions.Builder().center(Point.fromLngLat(lng, lat)).zoom(zoom).build())

    private fun info(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private companion object {
        const val STREETS = "mapbox://styles/mapbox/streets-v12"
        const val SATELLITE = "mapbox://styles/mapbox/satellite-streets-v12"
    }
}
