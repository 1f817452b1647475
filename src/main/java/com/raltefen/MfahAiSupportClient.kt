/*
 * Sends a signed-in user's chat question to a backend AI endpoint and turns each outcome into a
 * user-facing string, so callers see no exception other than coroutine cancellation. ask checks
 * the text, fetches a Firebase ID token, then POSTs JSON over HttpURLConnection on the IO
 * dispatcher.
 */
package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MfahAiSupportClient {
    /**
     * A getter, so the system property is read again on every request.
     */
    private val ENDPOINT get() =
        System.getProperty("backend.sample-service.example", "https://backend.sample-service.example") + "/api/user/v2/ai/firebase/chat"

    suspend fun ask(message: String): String = withContext(Dispatchers.IO) {
        val trimmedMessage = message.trim()
        if (trimmedMessage.isEmpty()) {
            return@withContext "Please enter your question."
        }

        // The limit counts the trimmed text; 805 characters with 10 surrounding spaces leaves 795
        // and passes.
        if (trimmedMessage.length > 800) {
            return@withContext "Please shorten your question to 800 characters."
        }

        val firebaseUser = FirebaseAuth.getInstance().currentUser
            ?: return@withContext "Please sign in to MFAH Music."

        val token = try {
            firebaseUser.getIdToken(false).await().token
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return@withContext "MFAH AI could not connect. Please check your connection."
        }

        if (token == null) {
            return@withContext "Your login session could not be verified."
        }

        try {
            val connection = URL(ENDPOINT).openConnection() as HttpURLConnection

            try {
                connection.requestMethod = "POST"
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                // With redirects off, a 3xx response falls to the else branch instead of being
                // followed with the bearer token attached.
                connection.instanceFollowRedirects = false
                connection.doOutput = true
                connection.setRequestProperty("Authorization", "Bearer $token")
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

                val payload = JSONObject()
                    .put("message", trimmedMessage)
                    .toString()

                // The body is written and closed before responseCode is read, which completes the
                // request.
                connection.outputStream.use { output ->
                    output.write(payload.toByteArray(Charsets.UTF_8))
                }

                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use {
                            it.readText()
                        }
                        // optString gives an empty string when reply is absent, so both a missing
                        // and a blank reply get the fallback; a body that is not JSON throws and
                        // becomes the connection message below.
                        JSONObject(response).optString("reply")
                            .ifBlank { "MFAH AI returned an empty response." }
                    }

                    HttpURLConnection.HTTP_UNAUTHORIZED -> {
                        "Your login session could not be verified. Please sign in again."
                    }

                    429 -> "MFAH AI is busy. Please try again shortly."
                    503 -> "MFAH AI is temporarily unavailable."
                    else -> "MFAH AI could not complete your request."
                }
            } finally {
                // Runs on every exit path, including exceptions.
                connection.disconnect()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            "MFAH AI could not connect. Please check your connection."
        }
    }
}
