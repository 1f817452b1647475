/*
 * Unpublishes the current submission, sets UNPUBLISHED locally and confirms; requireNotNull throws
 * when no submission id is set.
 */
package com.raltefen

private suspend fun CreatorStudioActivity.unpublishSubmission() { CreatorStudioRepository.action("unpublish", mapOf("submissionId" to requireNotNull(submissionId))); submissionStatus = "UNPUBLISHED"; status.text = "Unpublished." }

internal fun unpublishBlock(activity: CreatorStudioActivity): suspend () -> Unit = { activity.unpublishSubmission() }
