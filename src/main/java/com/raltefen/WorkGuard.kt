/*
 * Runs a suspend block, shows any exception's message or a fallback text in the status view, and
 * always clears busy afterwards.
 */
package com.raltefen

internal suspend fun CreatorStudioActivity.guardWork(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        status.text = e.message ?: "Unable to complete request. Please retry."
    } finally {
        busy = false
    }
}

internal suspend fun runWork(block: suspend () -> Unit, activity: CreatorStudioActivity) = activity.guardWork(block)
