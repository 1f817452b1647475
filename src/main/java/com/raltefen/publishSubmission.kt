/*
 * Publishes the current submission and shows the returned status, adding a scheduled note when the
 * response carries scheduledAt.
 */
package com.raltefen

private suspend fun CreatorStudioActivity.publishSubmission() {
    val r = CreatorStudioRepository.action("publish", mapOf("submissionId" to requireNotNull(submissionId)))
    status.text = r.optString("status") + if (r.has("scheduledAt")) " — scheduled" else ""
}

internal fun publishBlock(activity: CreatorStudioActivity): suspend () -> Unit = { activity.publishSubmission() }
