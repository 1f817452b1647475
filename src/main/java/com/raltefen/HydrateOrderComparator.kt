/*
 * Orders album ids for hydration by a three-level rank; equal ranks compare as zero, so a stable
 * sort keeps their order.
 */
package com.raltefen

import kotlin.comparisons.compareValues

private class HydrateOrderComparator(
    private val existingDetails: Map<Int, MfaAlbum>,
    private val now: Long
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(rank(a), rank(b))

    // Expired signed artwork first, then albums without details, then cached ones.
    private fun rank(id: Int): Int {
        val detail = existingDetails[id]
        return when {
            // This is checked first, so expiry outranks absence; detail is null for ids missing
            // from the map.
            CatalogStore.signedArtworkExpired(detail, now) -> 0
            !existingDetails.containsKey(id) -> 1
            else -> 2
        }
    }
}
