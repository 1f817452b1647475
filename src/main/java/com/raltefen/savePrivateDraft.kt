/*
 * Saves the draft, then confirms in the status view once saving returns.
 */
package com.raltefen

private suspend fun CreatorStudioActivity.savePrivateDraft() { saveDraft(); status.text = "Private draft saved." }

internal fun saveDraftBlock(activity: CreatorStudioActivity): suspend () -> Unit = { activity.savePrivateDraft() }
