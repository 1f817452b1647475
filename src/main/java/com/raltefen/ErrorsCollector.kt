/*
 * Shows each error message emitted into this collector as a long toast on the navigator activity.
 */
package com.raltefen

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class ErrorsCollector(private val activity: NavigatorActivity) : FlowCollector<String> {
    override suspend fun emit(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
