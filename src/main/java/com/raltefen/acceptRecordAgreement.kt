/*
 * Accepts an agreement through the repository and confirms it in the status view; the wrapper
 * returns this as a deferred suspend block.
 */
package com.raltefen

private suspend fun CreatorStudioActivity.acceptRecordAgreement(id: String, record: Map<String, Any?>) {
    CreatorStudioRepository.action("acceptAgreement", mapOf("agreementId" to id, "version" to record["version"].toString(), "accepted" to true))
    status.text = "Agreement accepted."
}

internal fun acceptAgreementBlock(id: String, record: Map<String, Any?>, activity: CreatorStudioActivity): suspend () -> Unit = { activity.acceptRecordAgreement(id, record) }
