/*
 * Collects the view model's errors flow, handing each message to an ErrorsCollector.
 */
package com.raltefen

internal suspend fun NavigatorActivity.observeErrors(): Unit = viewModel.errors.collect(ErrorsCollector(this))
