/*
 * Posts a nearby-business search as JSON to an HTTPS endpoint with a bearer token and turns the
 * JSON reply into NavigatorNearbyBusiness objects. The constructor checks the endpoint scheme
 * once. search then checks its arguments, gets the token, sends the request, checks the status and
 * any error field, and parses the results on the IO dispatcher. Failures are thrown from search,
 * and the connection is disconnected on every path once it has been opened.
 */
package com.raltefen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Calls the server-side nearby search endpoint over HTTPS.
 *
 * The client authenticates with the bearer token supplied by [bearerToken];
 * searching without a token is refused.
 */
class NavigatorNearbyPlacesRepository(
    private val endpoint: String,
    private val bearerToken: suspend () -> String?,
) {
    init {
        require(endpoint.startsWith("https://")) { "Nearby endpoint must use HTTPS" }
    }

    suspend fun search(
        category: String,
        latitude: Double,
        longitude: Double,
        radiusM: Int = 5_000,
        maxResults: Int = 15,
    ): List<NavigatorNearbyBusiness> = withContext(Dispatchers.IO) {
        // Out-of-range arguments, such as radiusM 60_000 or maxResults 0, throw
        // IllegalArgumentException before any token lookup or network work.
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
        require(radiusM in 100..50_000 && maxResults in 1..20)

        // A null or blank token throws IllegalStateException, and no request is sent.
        val token = bearerToken()
            ?.takeIf { it.isNotBlank() }
            ?: error("Sign in is required to search nearby businesses")

        val body = JSONObject()
            .put("category", category)
            .put("lat", latitude)
            .put("lng", longitude)
            .put("radiusM", radiusM)
            .put("maxResults", maxResults)

        val url = URL(endpoint)
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
            }

            connection.outputStream.use { os ->
                os.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode completes the exchange. Any status outside 2xx, such as 401 or
            // 503, throws without reading the body.
            val code = connection.responseCode
            if (code !in 200..299) {
                error("Nearby search temporarily unavailable (HTTP $code)")
            }

            val text = BufferedReader(
                InputStreamReader(connection.inputStream, Charsets.UTF_8)
            ).use { it.readText() }

            val root = JSONObject(text)
            // An empty string from a missing key and the literal text "null" are both ignored, so
            // only a real message is thrown.
            root.optString("error").takeIf { it.isNotBlank() && it != "null" }?.let {
                error(it)
            }

            // A reply without a results array yields an empty list rather than an error.
            val results = root.optJSONArray("results") ?: return@withContext emptyList()
            buildList {
                for (i in 0 until results.length()) {
                    val r = results.optJSONObject(i) ?: continue
                    val lat = r.optDouble("lat", Double.NaN)
                    val lng = r.optDouble("lng", Double.NaN)
                    // Entries without usable coordinates are skipped.
                    if (!lat.isFinite() || !lng.isFinite()) continue
                    // A missing distanceKm or rating reads as NaN and becomes null rather than
                    // zero, so the adapter omits it. openNow stays null when it is absent or JSON
                    // null.
                    add(
                        NavigatorNearbyBusiness(
                            id = r.optString("id"),
                            name = r.optString("name", "Unnamed place"),
                            address = r.optString("address"),
                            latitude = lat,
                            longitude = lng,
                            category = r.optString("category", category),
                            distanceKm = r.optDouble("distanceKm", Double.NaN)
                                .takeIf { it.isFinite() },
                            rating = r.optDouble("rating", Double.NaN).takeIf { it.isFinite() },
                            openNow = if (r.isNull("openNow")) null else r.optBoolean("openNow"),
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }
}
