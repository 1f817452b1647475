/*
 * Saves the draft, uploads the picked file for the pending role, then marks the submission
 * UPLOADING and prompts to submit.
 */
package com.raltefen

import android.net.Uri

private suspend fun CreatorStudioActivity.uploadPickedFile(uri: Uri) {
    saveDraft()
    // Progress callbacks are posted to the UI thread before updating status.
    CreatorStudioRepository.upload(this, requireNotNull(submissionId), pendingRole, uri) { pct -> runOnUiThread { status.text = "Uploading $pendingRole: $pct%" } }
    submissionStatus = "UPLOADING"
    status.text = "$pendingRole uploaded. Submit when all required files and fields are ready."
}

internal fun pickerUploadBlock(activity: CreatorStudioActivity, uri: Uri): suspend () -> Unit = { activity.uploadPickedFile(uri) }
