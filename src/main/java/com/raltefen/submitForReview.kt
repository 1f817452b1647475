/*
 * Checks the rights certification and contact email, saves the draft, and submits it with a fixed
 * policy version. It then marks the submission UNDER_REVIEW and refills the form from a fresh
 * fetch.
 */
package com.raltefen

import android.util.Patterns

private suspend fun CreatorStudioActivity.submitForReview() {
    if (certification?.isChecked != true) throw IllegalArgumentException("Rights certification is required.")
    // Reels may be submitted without a contact email
    val reelMissingEmail = kind == "REEL" && email.text.isBlank()
    // The email is checked after trimming, unless the reel exemption applies. Both failures
    // surface as IllegalArgumentException.
    if (!reelMissingEmail && !Patterns.EMAIL_ADDRESS.matcher(email.text.toString().trim()).matches()) throw IllegalArgumentException("Enter a valid contact email.")
    saveDraft()
    CreatorStudioRepository.action("submit", mapOf("submissionId" to requireNotNull(submissionId), "accepted" to true, "policyVersion" to "mfah-creator-2026-09-27"))
    submissionStatus = "UNDER_REVIEW"
    form(CreatorStudioRepository.get(requireNotNull(submissionId)))
}

internal fun submitBlock(activity: CreatorStudioActivity): suspend () -> Unit = { activity.submitForReview() }
