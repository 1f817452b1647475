/*
 * Registers this device's push token with a backend. It reads the signed-in Firebase user, fetches
 * that user's ID token and then the FCM registration token, and POSTs the FCM token as JSON with
 * the ID token as a Bearer credential. The stages run in order and return false as soon as one is
 * missing, so no request is sent unless both tokens exist. The network call runs on the IO
 * dispatcher.
 */
package com.raltefen

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MFAHAwsDeviceRegistration {
    private const val TAG = "MFAHAwsDevice"
    /**
     * This is a getter, so it is re-read on every access; a set system property replaces the
     * default base URL, and the fixed path is appended.
     */
    private val ENDPOINT get() = System.getProperty("admin.example", "https://admin.example") + "/api/user/v2/firebase-device-token"

    /**
     * Returns true only when the endpoint answers 2xx. A missing user or token, a blank FCM token,
     * or any exception other than cancellation all give false; cancellation is rethrown.
     */
    suspend fun registerCurrentDevice(): Boolean {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser == null) {
            Log.w(TAG, "Registration stopped: no signed-in Firebase user")
            return false
        }

        Log.i(TAG, "Registration stage: Firebase user available")

        return try {
            Log.i(TAG, "Registration stage: requesting Firebase ID token")

            // Passing false lets Firebase return a cached token that is still valid rather than
            // forcing a refresh; await suspends until the task ends and throws on failure, which
            // lands in the catch below.
            val tokenResult = firebaseUser
                .getIdToken(false)
                .await()

            // Only presence flags and timestamps are logged, never the token values themselves.
            Log.i(
                TAG,
                "Firebase UID available: ${firebaseUser.uid.isNotBlank()}"
            )

            Log.i(
                TAG,
                "Firebase ID token present: ${!tokenResult.token.isNullOrBlank()}"
            )

            Log.i(
                TAG,
                "Firebase token expiration: ${tokenResult.expirationTimestamp}"
            )

            Log.i(
                TAG,
                "Firebase token issued: ${tokenResult.issuedAtTimestamp}"
            )

            val idToken = tokenResult.token

            if (idToken == null) {
                return false
            }

            Log.i(TAG, "Registration stage: requesting FCM token")

            val deviceToken = FirebaseMessaging.getInstance().token.await()

            Log.i(TAG, "Registration stage: FCM token request completed")

            if (deviceToken.isBlank()) {
                return false
            }

            // The block's last expression, the status check, becomes the value of withContext and
            // so of the whole try.
            withContext(Dispatchers.IO) {
                Log.i(TAG, "AWS HTTP: preparing connection")

                val url = URL(ENDPOINT)
                val connection = (url.openConnection() as HttpURLConnection)

                try {
                    connection.requestMethod = "POST"
                    // Both timeouts are in milliseconds, so a connect or read that stalls fails
                    // after 15 seconds and ends in the catch branch with false.
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.doOutput = true
                    connection.setRequestProperty(
                        "Authorization",
                        "Bearer $idToken"
                    )
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/json"
                    )

                    connection.setRequestProperty("Accept", "application/json")

                    val requestBody = JSONObject()
                        .put("device_token", deviceToken)
                        .toString()

                    Log.i(TAG, "AWS HTTP: opening request output stream")

                    // use closes the stream even if write throws; the body must be written before
                    // responseCode is read.
                    connection.outputStream.use { outputStream ->
                        outputStream.write(requestBody.toByteArray(Charsets.UTF_8))
                    }

                    Log.i(TAG, "AWS HTTP: awaiting response")

                    val responseCode = connection.responseCode
                    Log.i(TAG, "AWS device registration HTTP status=$responseCode")
                    // For example, 201 gives true, while 302 or 401 gives false.
                    responseCode in 200..299
                } finally {
                    // Runs whether the exchange succeeds or throws.
                    connection.disconnect()
                }
            }
        } catch (error: Exception) {
            // Rethrown so that cancelling the calling coroutine stops it, rather than being
            // reported as a failed registration.
            if (error is CancellationException) throw error
            Log.w(
                TAG,
                "AWS device registration failed: " +
                    "${error.javaClass.simpleName}; " +
                    "cause=${error.cause?.javaClass?.simpleName}; " +
                    "message=${error.message}"
            )

            false
        }
    }
}
