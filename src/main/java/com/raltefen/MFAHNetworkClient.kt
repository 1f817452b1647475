/*
 * Fetches JSON from a catalog HTTP API. Each public suspend function names a route and, for POST,
 * a URL-encoded form body, and all of them go through one private request routine that runs on the
 * IO dispatcher. That routine first waits its turn on a pacing mutex, which the companion object
 * shares with every client instance. It then sends the request and turns redirects, non-200 codes,
 * and oversized, empty, HTML or non-object bodies into IOException, retrying a 429 once after
 * Retry-After. A parsed object is finally checked by validateApiResponse, which rejects payloads
 * whose error or status fields report failure even under HTTP 200.
 */
package com.raltefen

import android.os.SystemClock

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MFAHNetworkClient {
    /**
     * Sent as a GET with paging in the query string; after is passed unchecked and the page size
     * is fixed at 30.
     */
    suspend fun getCatalogPage(after: Int = 0): JsonObject =
        request("catalog?after=$after&limit=30")

    /**
     * The query is URL-encoded so spaces or ampersands in it cannot split the form body into extra
     * fields.
     */
    suspend fun search(query: String): JsonObject =
        request("searchitem", "type=0&filter=${URLEncoder.encode(query, Charsets.UTF_8.name())}")

    suspend fun getCategory(name: String): JsonObject =
        request("showmore", "category_id=${URLEncoder.encode(name, Charsets.UTF_8.name())}")

    suspend fun getDashboard(): JsonObject =
        request("app_dashboard")

    suspend fun getAlbum(albumId: Int): JsonObject {
        // This throws IllegalArgumentException rather than IOException, before any pacing or
        // network traffic, so callers that catch only IOException will not catch it.
        require(albumId > 0) { "ASSET_NOT_FOUND: missing album ID" }

        return request("getalbum", "album_id=${URLEncoder.encode(albumId.toString(), Charsets.UTF_8.name())}")
    }

    /**
     * retryRateLimit is false only on the single retry made from the 429 branch, which stops the
     * recursion after one extra attempt.
     */
    private suspend fun request(route: String, form: String? = null, retryRateLimit: Boolean = true): JsonObject =
        withContext(Dispatchers.IO) {
            // Space requests to the shared server.
            requestPacer.withLock {
                // The lock is released before the connection opens, so only request start times
                // are spaced 1.2 s apart and responses may overlap. For example, a request leaving
                // the lock at 5000 ms sets nextRequestAt to 6200, so one entering at 5300 sleeps
                // 900 ms. elapsedRealtime is monotonic, so wall-clock changes do not disturb the
                // spacing.
                val waitMs = nextRequestAt - SystemClock.elapsedRealtime()
                if (waitMs > 0L) {
                    delay(waitMs)
                }
                nextRequestAt = SystemClock.elapsedRealtime() + 1_200L
            }

            require(route.isNotBlank()) { "CATALOG_ROUTE_MISSING" }
            val connection = (URL("$BASE/$route").openConnection() as HttpURLConnection)
            try {
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                // Category and search routes get a longer read timeout.
                connection.readTimeout = if (route == "showmore" || route == "searchitem") {
                    60_000
                } else {
                    READ_TIMEOUT_MS
                }
                // Redirects are not followed, so any 3xx reaches the check below and fails.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                if (form == null) {
                    connection.requestMethod = "GET"
                } else {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    val formBytes = form.toByteArray(Charsets.UTF_8)
                    // Content-Length comes from the UTF-8 byte count rather than the character
                    // count, so multi-byte characters are sized correctly.
                    connection.setFixedLengthStreamingMode(formBytes.size)
                    connection.outputStream.use { output ->
                        output.write(formBytes)
                        output.flush()
                    }
                }

                val code = connection.responseCode
                if (code in 300..399) {
                    throw IOException("CATALOG_HTTP_REDIRECT_$code ($route)")
                }
                if (code == 429 && retryRateLimit) {
                    // Only a Retry-After given in whole seconds is honored; an HTTP-date or a
                    // missing header falls back to 60 s. Values are clamped, so "300" waits 120 s
                    // and "0" waits 1 s.
                    val retryAfterSeconds = connection.getHeaderField("Retry-After")
                        ?.toLongOrNull()
                        ?.coerceIn(1L, 120L)
                        ?: 60L
                    connection.disconnect()

                    // Wait for Retry-After, then retry once without further rate-limit retries.
                    delay(retryAfterSeconds * 1_000L)
                    // The retry passes through the pacing lock again, and a second 429 falls
                    // through to the non-200 error below.
                    return@withContext request(
                        route = route,
                        form = form,
                        retryRateLimit = false
                    )
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw IOException("CATALOG_HTTP_$code ($route)")
                }

                val responseBytes = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        // The size is checked before writing, so the buffer never exceeds the cap;
                        // a body of exactly MAX_RESPONSE_BYTES passes, while one more byte throws.
                        if (output.size() + read > MAX_RESPONSE_BYTES) {
                            throw IOException("CATALOG_RESPONSE_TOO_LARGE")
                        }
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }

                if (responseBytes.isEmpty()) {
                    throw IOException("CATALOG_EMPTY_RESPONSE ($route)")
                }

                // Report HTML responses clearly instead of as a JSON parser error.
                val responseText = String(responseBytes, Charsets.UTF_8)
                val firstVisibleCharacter = responseText.trimStart()
                if (firstVisibleCharacter.startsWith("<") ||
                    firstVisibleCharacter.startsWith("<!DOCTYPE", ignoreCase = true)
                ) {
                    throw IOException("CATALOG_HTML_NOT_JSON ($route)")
                }

                val payload = try {
                    val response = JsonParser.parseString(responseText)
                    if (!response.isJsonObject) {
                        throw IOException("CATALOG_INVALID_JSON_OBJECT ($route)")
                    }
                    response.asJsonObject
                } catch (error: IOException) {
                    throw error
                } catch (error: Exception) {
                    throw IOException("CATALOG_INVALID_JSON ($route)", error)
                }

                validateApiResponse(route, payload)
                payload
            } finally {
                // This runs on every path, including thrown errors and the 429 branch that has
                // already disconnected.
                connection.disconnect()
            }
        }

    private companion object {
        /**
         * The getter reads the system property on each access, so a changed property takes effect
         * on the next request.
         */
        val BASE get() = System.getProperty("admin.catalog.example", "https://admin.catalog.example") + "/api/user/v2"

        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 20_000
        const val BUFFER_SIZE = 8 * 1_024

        // Shared pacing state for all requests.
        var nextRequestAt: Long = 0L
        /**
         * A coroutine Mutex is used because its holder suspends in delay, and because it lives in
         * the companion it paces every instance together.
         */
        val requestPacer = Mutex()

        // Upper limit for a response body read into memory.
        const val MAX_RESPONSE_BYTES = 8 * 1_024 * 1_024
    }

    private fun validateApiResponse(route: String, payload: JsonObject) {
        // runCatching treats an error field that cannot be read as a boolean, such as a nested
        // object, as no error.
        val explicitApiError = runCatching {
            payload["error"]?.takeUnless { it.isJsonNull }?.asBoolean == true
        }.getOrDefault(false)
        val apiStatus = runCatching {
            // asString also accepts numeric primitives, so a numeric status 200 passes as "200". A
            // missing, null or non-primitive status yields null and is rejected.
            payload["status"]?.takeUnless { it.isJsonNull }?.asString
        }.getOrNull()

        // The API can report failure with HTTP 200 through its error/status fields;
        // only status "1" or "200" counts as success.
        if (explicitApiError || (apiStatus != "1" && apiStatus != "200")) {
            // The message is cut to 240 characters with line breaks flattened, so the exception
            // text stays on one line; a non-primitive message falls back to the default text.
            val reason = payload["message"]
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.take(240)
                ?.replace(Regex("[\\r\\n]"), " ")
                ?: "No API message"
            throw IOException("CATALOG_API_REJECTED ($route, status=$apiStatus): $reason")
        }
    }
}
