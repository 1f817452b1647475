/*
 * Sends a revise action, marks the submission DRAFT locally, then refetches it and rebuilds the
 * form from the result.
 */
package com.raltefen

private suspend fun CreatorStudioActivity.reviseSubmission() { CreatorStudioRepository.action("revise", mapOf("submissionId" to requireNotNull(submissionId))); submissionStatus = "DRAFT"; form(CreatorStudioRepository.get(requireNotNull(submissionId))) }

internal fun reviseBlock(activity: CreatorStudioActivity): suspend () -> Unit = { activity.reviseSubmission() }
