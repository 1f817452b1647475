/*
 * Orders playlist items ascending by sortOrder, using addedAt whenever sortOrder is null.
 */
package com.raltefen

import kotlin.comparisons.compareValues

class LoadItemsSortOrderComparator<T> : Comparator<PlaylistItem> {
    override fun compare(a: PlaylistItem, b: PlaylistItem): Int {
        return compareValues(a.sortOrder ?: a.addedAt, b.sortOrder ?: b.addedAt)
    }
}
