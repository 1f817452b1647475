/*
 * Searches a remote members endpoint for people matching a query and turns the JSON reply into
 * MFAHSearchMember values. The query is checked and the signed-in Firebase user's ID token fetched
 * first; the blocking request, the response checks and parsing then run on the IO dispatcher.
 */
package com.raltefen

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MFAHMemberSearchRepository {

    /**
     * The system property, when set, replaces the default host, and the search path is appended to
     * either.
     */
    private val baseUrl: String =
        System.getProperty("admin.members-api.example", "https://admin.members-api.example") + "/api/user/v2/members/search"

    suspend fun search(query: String): List<MFAHSearchMember> {
        val sanitizedQuery = query.trim()
        // Length is checked after trimming, so "  a  " fails with IllegalArgumentException before
        // any login or network work.
        require(sanitizedQuery.length in 2..80) {
            "Search must contain 2 to 80 characters"
        }
        val user: FirebaseUser = FirebaseAuth.getInstance().currentUser
            ?: throw IllegalStateException("Sign in to MFAH Music first")
        // Passing false allows a cached token instead of a forced refresh; await suspends and
        // rethrows the task's failure.
        val idToken = user.getIdToken(false).await().token
            ?: throw IllegalStateException("Cannot verify MFAH Music login")

        return withContext(Dispatchers.IO) {
            // Encoding keeps the query one parameter, e.g. "a&b c" becomes a%26b+c.
            val encodedQuery = URLEncoder.encode(sanitizedQuery, "UTF-8")
            val connection = URL("$baseUrl?q=$encodedQuery").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 15_000
                connection.readTimeout = 25_000
                // With redirects not followed, a 3xx reply falls outside 200..299 and surfaces as
                // an IOException.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $idToken")

                val statusCode = connection.responseCode
                if (statusCode !in 200..299) {
                    throw IOException("MFAH member search unavailable (HTTP $statusCode)")
                }
                // contentType may be null; lowercasing lets "Application/JSON; charset=utf-8"
                // match.
                val responseContentType = connection.contentType.orEmpty().lowercase()
                if (!responseContentType.contains("application/json")) {
                    throw IOException("Invalid MFAH member search response")
                }

                val responseText = connection.inputStream.bufferedReader().use { it.readText() }
                // A missing or non-array "members" key throws JSONException out of search.
                val members = JSONObject(responseText).getJSONArray("members")
                val parsedMembers = ArrayList<MFAHSearchMember>()
                for (index in 0 until members.length()) {
                    val item = members.getJSONObject(index)
                    val firebaseUid = item.optString("firebaseUid").trim()
                    val displayName = item.optString("displayName").trim()
                    if (firebaseUid.isEmpty() || displayName.isEmpty()) continue
                    // Leave the signed-in user out of their own results
                    if (firebaseUid == user.uid) continue
                    val profileImage = item.optString("profileImage")
                        .takeIf { it.startsWith("https://") }
                    parsedMembers.add(
                        MFAHSearchMember(
                            firebaseUid = firebaseUid,
                            displayName = displayName,
                            profileImage = profileImage
                        )
                    )
                }
                parsedMembers
            } finally {
                // Runs in finally, so the connection is released on success and on every thrown
                // error.
                connection.disconnect()
            }
        }
    }
}
