/*
 * Reacts to UI state emissions: an error ends any quick search and shows its message in a toast,
 * and a success ends a pending quick search, warning when it found nothing.
 */
package com.raltefen

import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class UiStateCollector(private val activity: NavigatorActivity) : FlowCollector<NavigatorUiState> {
    override suspend fun emit(state: NavigatorUiState) {
        when (state) {
            is NavigatorUiState.Error -> {
                activity.quickSearchInProgress = false
                Toast.makeText(activity, state.message, Toast.LENGTH_LONG).show()
            }

            is NavigatorUiState.Success -> {
                // The flag is cleared here, so the empty-results toast appears only for the first
                // success after a quick search begins.
                if (activity.quickSearchInProgress) {
                    activity.quickSearchInProgress = false
                    if (state.results.isEmpty()) {
                        Toast.makeText(
                            activity,
                            "No nearby results. Try another search or location.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            else -> Unit
        }
    }
}
