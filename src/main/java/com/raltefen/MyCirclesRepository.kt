/*
 * Posts a named action as JSON, signed with the current Firebase user's ID token, and turns the
 * JSON reply into plain Kotlin maps and lists. call needs a signed-in user, sends the request on
 * the IO dispatcher, and converts the body through toMap and normalize. Error replies and blank
 * bodies become IOException. The reading helpers return empty, false or zero values instead of
 * throwing.
 */
package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MyCirclesRepository {
    /**
     * The host comes from that system property when it is set, and otherwise from the default; the
     * path is appended in both cases.
     */
    private val baseUrl = System.getProperty("api.circles-host.example", "https://api.circles-host.example") + "/api/user/v2/navigator/circles"

    fun isSignedIn(): Boolean = FirebaseAuth.getInstance().currentUser != null

    suspend fun call(action: String, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val user = FirebaseAuth.getInstance().currentUser
            ?: error("Sign in to MFAH Music first")

        // Passing false reuses a cached token rather than forcing a refresh; a null token stops
        // the call through error().
        val token = user.getIdToken(false)
            .await()
            .token
            ?: error("Cannot verify MFAH Music login")

        val payload = JSONObject()
            .put("action", action)

        // Extra entries are added after "action", so an "action" key in extra replaces the given
        // action.
        extra.forEach { (key, value) ->
            payload.put(key, value)
        }

        return withContext(Dispatchers.IO) {
            val request = URL(baseUrl)
                .openConnection() as HttpURLConnection

            try {
                request.requestMethod = "POST"
                request.connectTimeout = 15_000
                request.readTimeout = 25_000
                request.doOutput = true
                request.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                request.setRequestProperty("Accept", "application/json")
                request.setRequestProperty("Authorization", "Bearer $token")

                request.outputStream.use { output ->
                    output.write(payload.toString().toByteArray(Charsets.UTF_8))
                }

                val code = request.responseCode
                // The error stream can be null, so text falls back to an empty string.
                val stream = if (code in 200..299) request.inputStream else request.errorStream

                val text = stream?.bufferedReader(Charsets.UTF_8)?.use {
                    it.readText()
                } ?: ""

                if (code !in 200..299) {
                    // The "error" field is used only when the body parses as a JSON object, so a
                    // 500 reply with a non-JSON body gives "My Circles error 500: Request failed".
                    val message = runCatching {
                        JSONObject(text).optString("error")
                    }.getOrDefault("")

                    throw IOException(
                        "My Circles error $code: ${message.ifBlank { "Request failed" }}"
                    )
                }

                if (text.isBlank()) {
                    throw IOException("Empty My Circles response")
                }

                return@withContext toMap(JSONObject(text))
            } finally {
                // The connection is released on success and on every exception.
                request.disconnect()
            }
        }
    }

    /**
     * Works recursively: JSON null becomes null, objects become maps, arrays become lists, and
     * other values pass through unchanged.
     */
    private fun normalize(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { normalize(value.opt(it)) }
        else -> value
    }

    private fun toMap(value: JSONObject): Map<String, Any?> {
        return value.keys()
            .asSequence()
            .associateWith { normalize(value.opt(it)) }
    }

    fun map(value: Any?): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return value as? Map<String, Any?> ?: emptyMap()
    }

    fun maps(value: Any?): List<Map<String, Any?>> {
        @Suppress("UNCHECKED_CAST")
        return (value as? List<*>)
            ?.mapNotNull { it as? Map<String, Any?> }
            .orEmpty()
    }

    fun string(data: Map<String, Any?>, key: String): String {
        return data[key] as? String ?: ""
    }

    fun enabled(data: Map<String, Any?>, key: String): Boolean {
        // Only a Boolean true counts, so the string "true" or the number 1 gives false.
        return data[key] == true
    }

    fun number(data: Map<String, Any?>, key: String): Double {
        // Any Number is widened, so Int 3 gives 3.0; a missing or non-numeric value gives 0.0.
        return (data[key] as? Number)?.toDouble() ?: 0.0
    }
}
