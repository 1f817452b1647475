package com.raltefen

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Client for the Navigator place search and transit backend. */
class NavigatorRepository {
    private val baseUrl = System.getProperty("api.circles-host.example", "https://api.circles-host.example") + "/api/user/v2/navigator"

    suspend fun search(query: String, lat: Double?, lng: Double?, nearbyOnly: Boolean = false): List<NavigatorPlace> =
        places(get("places", mapOf("q" to query, "lat" to lat, "lng" to lng, "nearby" to nearbyOnly)), "places")

    suspend fun getTransitRoutes(operatorId: String): JSONObject = get("transit/routes", mapOf("operator" to operatorId))

    suspend fun getNearbyStops(lat: Double, lng: Double, operatorId: String?): List<NavigatorPlace> =
        places(get("transit/stops", mapOf("lat" to lat, "lng" to lng, "operator" to operatorId)), "stops")

    /** The response carries `operators[]`. */
    suspend fun getNearbyTransit(lat: Double, lng: Double): JSONObject = get("transit/operators", mapOf("lat" to lat, "lng" to lng))

    private fun places(root: JSONObject, key: String): List<NavigatorPlace> {
        val array = root.optJSONArray(key) ?: return emptyList()
        return (0 until array.length()).mapNotNull(array::optJSONObject).map {
            NavigatorPlace(it.optString("id"), it.optString("name"), it.optString("address"),
                it.optDouble("lat"), it.optDouble("lng"), it.optString("type"),
                it.optDouble("rating", 0.0), it.optJSONObject("metadata") ?: JSONObject())
        }
    }

    // Null parameters are left out of the query.
    private suspend fun get(path: String, params: Map<String, Any?>): JSONObject = withContext(Dispatchers.IO) {
        val query = params.filterValues { it != null }.entries
            .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }
        val request = URL("$baseUrl/$path?$query").openConnection() as HttpURLConnection
        try {
            request.connectTimeout = 15_000
            request.readTimeout = 25_000
            request.setRequestProperty("Accept", "application/json")
            val code = request.responseCode
            val text = (if (code in 200..299) request.inputStream else request.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                val message = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                throw IOException(message.ifBlank { "Navigator service unavailable (HTTP $code)" })
            }
            JSONObject(text)
        } finally {
            request.disconnect()
        }
    }
}
