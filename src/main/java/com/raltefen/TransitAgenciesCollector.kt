/*
 * Turns an agencies JSON payload into a list of operator objects for the transit adapter, filling
 * a missing onestop_id from id.
 */
package com.raltefen

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class TransitAgenciesCollector(private val activity: NavigatorActivity) : FlowCollector<JSONObject> {
    override suspend fun emit(agencies: JSONObject) {
        val operators = mutableListOf<JSONObject>()
        // When the "operators" array is absent, the list stays empty and an empty list is
        // submitted.
        agencies.optJSONArray("operators")?.let { array ->
            for (index in 0 until array.length()) {
                // Entries that are not JSON objects are skipped.
                val operator = array.optJSONObject(index) ?: continue
                // Fall back to the plain "id" when no onestop id is present
                if (operator.optString("onestop_id").isBlank()) {
                    val id = operator.optString("id")
                    if (id.isNotBlank()) {
                        // This changes the received JSON object itself; a blank id leaves
                        // onestop_id blank.
                        operator.put("onestop_id", id)
                    }
                }
                operators.add(operator)
            }
        }
        activity.transitAdapter.submitList(operators)
    }
}
