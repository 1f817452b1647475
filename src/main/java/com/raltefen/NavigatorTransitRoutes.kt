/*
 * Pairs an operator id with the raw JSON response fetched for it.
 */
package com.raltefen

import org.json.JSONObject

data class NavigatorTransitRoutes(
    val operatorId: String,
    val response: JSONObject
)
