/*
 * Mirrors each emitted store state onto the activity, replacing sections, details and category
 * errors wholesale and showing the phase and inventory summary.
 */
package com.raltefen

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

internal class LoadStateCollector(
    private val activity: CatalogActivity
) : FlowCollector<CatalogStore.State> {
    override suspend fun emit(value: CatalogStore.State) {
        activity.sections = value.sections
        activity.details.clear()
        activity.details.putAll(value.details)
        activity.categoryFailures.clear()
        activity.categoryFailures += value.errors.map { "${it.key}: ${it.value}" }
        activity.catalogError =
            "Full eligible backend count unverified; no verified production pagination endpoint."
        activity.loading = value.running
        activity.loadingIndicator.visibility =
            if (value.running) View.VISIBLE else View.GONE
        // Shown only in the album-details phase with a nonzero total, e.g. " — current batch
        // 3/10".
        val batch = if (value.phase == "Album details" && value.total > 0) {
            " — current batch ${value.attempted}/${value.total}"
        } else {
            ""
        }
        activity.status.text =
            if (value.running) "${value.phase}$batch\n${value.inventorySummary()}"
            else value.inventorySummary()
        // Album-detail updates re-render every eighth attempt; other phases and the finished state
        // always re-render unless a detail view is open.
        if (!activity.detailOpen && (!value.running || value.phase != "Album details" || value.attempted % 8 == 0)) {
            activity.render()
        }
    }
}
