/*
 * Collects the view model's uiState flow, handing each state to a UiStateCollector.
 */
package com.raltefen

internal suspend fun NavigatorActivity.observeUiState() {
    viewModel.uiState.collect(UiStateCollector(this))
}
