/*
 * Runs navigator place searches and transit lookups through the repository and exposes their
 * results to the UI as flows. Each public method launches its own coroutine in viewModelScope and
 * writes the result into a state flow. Place searches drive both places and the shared uiState
 * through Loading, then Success or Error. Transit lookups update only their own flows and report
 * failures as one-shot messages on errors. No call order is required, but overlapping calls write
 * the same flow and whichever finishes last wins.
 */
package com.raltefen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class NavigatorViewModel(private val repository: NavigatorRepository) : ViewModel() {
    /**
     * Only the two place-search methods change this; transit lookups never move it out of its
     * current state.
     */
    private val _uiState = MutableStateFlow<NavigatorUiState>(NavigatorUiState.Idle)
    val uiState: StateFlow<NavigatorUiState> = _uiState.asStateFlow()

    private val _places = MutableStateFlow<List<NavigatorPlace>>(emptyList())
    val places: StateFlow<List<NavigatorPlace>> = _places.asStateFlow()

    private val _transitAgencies = MutableStateFlow<JSONObject>(JSONObject())
    val transitAgencies: StateFlow<JSONObject> = _transitAgencies.asStateFlow()

    private val _nearbyStops = MutableStateFlow<List<NavigatorPlace>>(emptyList())
    val nearbyStops: StateFlow<List<NavigatorPlace>> = _nearbyStops.asStateFlow()

    private val _transitRoutes = MutableStateFlow<NavigatorTransitRoutes?>(null)
    val transitRoutes: StateFlow<NavigatorTransitRoutes?> = _transitRoutes.asStateFlow()

    /**
     * With no replay, a message emitted while nothing collects is not kept for later collectors;
     * the one-slot buffer lets emit return without waiting on a slow collector.
     */
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    fun searchNearby(query: String, lat: Double, lng: Double) {
        viewModelScope.launch {
            _uiState.value = NavigatorUiState.Loading
            try {
                // Unlike search, there is no blank-query check here, so an empty query is still
                // sent with nearbyOnly set to true.
                val result = repository.search(query = query, lat = lat, lng = lng, nearbyOnly = true)
                _places.value = result
                _uiState.value = NavigatorUiState.Success(result)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.value = NavigatorUiState.Error(error.message ?: "Nearby search failed")
            }
        }
    }

    fun search(query: String, lat: Double? = null, lng: Double? = null) {
        // A blank query returns before launching, so uiState and places keep their previous
        // values.
        if (query.isBlank()) return
        viewModelScope.launch {
            _uiState.value = NavigatorUiState.Loading
            try {
                val result = repository.search(query = query, lat = lat, lng = lng)
                _places.value = result
                _uiState.value = NavigatorUiState.Success(result)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _uiState.value = NavigatorUiState.Error(error.message ?: "Destination search failed")
            }
        }
    }

    fun getTransitRoutes(operatorId: String) {
        viewModelScope.launch {
            // Clear the previous routes while the new ones load.
            _transitRoutes.value = null
            try {
                val routes = repository.getTransitRoutes(operatorId)
                // Pairing the routes with operatorId lets collectors tell which operator they
                // belong to; on failure the flow stays null after the clear above.
                _transitRoutes.value = NavigatorTransitRoutes(operatorId, routes)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _errors.emit(error.message ?: "Transit routes could not be loaded")
            }
        }
    }

    fun discoverNearbyStops(lat: Double, lng: Double, operatorId: String? = null) {
        // Failures are reported through errors and leave the UI state untouched.
        viewModelScope.launch {
            try {
                _nearbyStops.value = repository.getNearbyStops(lat, lng, operatorId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // The prefix marks the source, for example "Nearby transit stops: unavailable"
                // when the exception has no message.
                _errors.emit("Nearby transit stops: ${error.message ?: "unavailable"}")
            }
        }
    }

    fun discoverNearbyTransit(lat: Double, lng: Double) {
        viewModelScope.launch {
            try {
                val agencies = repository.getNearbyTransit(lat, lng)
                // On failure this is skipped, so the previously loaded agencies stay published.
                _transitAgencies.value = agencies
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                _errors.emit(error.message ?: "Nearby transit could not be loaded")
            }
        }
    }
}
