/*
 * Checks NavigatorNearbyPlacesRepository's guards: the constructor rejects a non-https URL, and
 * `search` refuses bad input before any request is sent.
 */
package com.raltefen.navigator

import com.raltefen.NavigatorNearbyPlacesRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NearbyBusinessRulesTest {
    @Test
    fun nearbyBusinessSearchNeedsHttpsAndASignedInMemberBeforeAnyRequest() {
        assertThrows(IllegalArgumentException::class.java) { NavigatorNearbyPlacesRepository("http://127.0.0.1/nearby") { "token" } }
        val repo = NavigatorNearbyPlacesRepository("https://api.circles-host.example/nearby") { null }
        // The token supplier returns null, so `search` throws IllegalStateException with a sign-in
        // message.
        val refused = assertThrows(IllegalStateException::class.java) { runBlocking { repo.search("fuel", 40.7, -73.9) } }
        assertEquals("Sign in is required to search nearby businesses", refused.message)
        // The same null-token repository still throws IllegalArgumentException for latitude 91,
        // outside −90..90, so the coordinate check comes before the sign-in check.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.search("fuel", 91.0, 0.0) } }
    }
}
