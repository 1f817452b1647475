/*
 * Holds one place's identity, address, coordinates, type, rating and raw JSON metadata.
 */
package com.raltefen

import org.json.JSONObject

data class NavigatorPlace(
    val id: String, val name: String, val address: String,
    val latitude: Double, val longitude: Double, val type: String,
    val rating: Double, val metadata: JSONObject
)
