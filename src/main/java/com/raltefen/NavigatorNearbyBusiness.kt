package com.raltefen

/**
 * One nearby business result; distance, rating and open state are null when the server omits them.
 */
data class NavigatorNearbyBusiness(
    val id: String, val name: String, val address: String,
    val latitude: Double, val longitude: Double, val category: String,
    val distanceKm: Double?, val rating: Double?, val openNow: Boolean?
)
