/*
 * Sends a decision on one submission to the repository's review action, with the note and rights
 * basis as entered text and the three checkbox states as boolean flags. The decision is then shown
 * in the status view. reviewDecisionBlock wraps the call as a deferred suspend block.
 */
package com.raltefen

import android.widget.CheckBox
import android.widget.EditText

internal suspend fun CreatorStudioActivity.submitReview(
    id: String,
    decision: String,
    note: EditText,
    basis: EditText,
    content: CheckBox,
    rights: CheckBox,
    rating: CheckBox,
) {
    CreatorStudioRepository.action(
        "review",
        mapOf(
            "submissionId" to id,
            "decision" to decision,
            "note" to note.text.toString(),
            "rightsBasis" to basis.text.toString(),
            "policyReviewed" to content.isChecked,
            "rightsVerified" to rights.isChecked,
            "ratingVerified" to rating.isChecked,
        ),
    )
    // Reached only if action returns without throwing, so a failed submission leaves the status
    // unchanged here.
    status.text = decision
}

internal fun reviewDecisionBlock(id: String, decision: String, note: EditText, basis: EditText, content: CheckBox, rights: CheckBox, rating: CheckBox, activity: CreatorStudioActivity): suspend () -> Unit =
    { activity.submitReview(id, decision, note, basis, content, rights, rating) }
