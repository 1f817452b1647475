/*
 * Fetches the records of one collection and shows a record count, or an empty-state message, in
 * the status view. Each record is rendered as a label of key-value lines. Offered creator
 * agreements also get an accept button that asks for confirmation before handing
 * acceptAgreementBlock to work. recordsBlock wraps the load as a deferred suspend block.
 */
package com.raltefen

import androidx.appcompat.app.AlertDialog

internal suspend fun CreatorStudioActivity.loadRecords(collection: String, title: String) {
    val rows = CreatorStudioRepository.records(collection)
    status.text = if (rows.isEmpty()) {
        "No $title records are available. Only recorded backend activity appears here."
    } else {
        "${rows.size} records"
    }
    rows.forEach { (id, map) ->
        label(map.entries.joinToString("\n") { entry -> "${entry.key}: ${entry.value}" })
        // Only OFFERED entries of creatorAgreements can be accepted; every other record stays a
        // plain label.
        if (collection == "creatorAgreements" && map["status"] == "OFFERED") {
            button("Accept agreement version ${map["version"]}") {
                AlertDialog.Builder(this)
                    .setTitle("Accept displayed agreement?")
                    .setMessage("Confirm that you have reviewed these terms, rights and contractual shares.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Accept") { _, _ -> work(acceptAgreementBlock(id, map, this)) }
                    .show()
            }
        }
    }
}

internal fun recordsBlock(collection: String, activity: CreatorStudioActivity, title: String): suspend () -> Unit = { activity.loadRecords(collection, title) }
