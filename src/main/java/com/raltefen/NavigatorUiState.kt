/*
 * Screen states: idle, loading, success with a list of places, or an error message.
 */
package com.raltefen

sealed class NavigatorUiState {
    object Idle : NavigatorUiState()
    object Loading : NavigatorUiState()
    data class Success(val results: List<NavigatorPlace>) : NavigatorUiState()
    data class Error(val message: String) : NavigatorUiState()
}
