/*
 * Orders episodes newest first by passing b before a to compareValues.
 */
package com.raltefen

import kotlin.comparisons.compareValues

class EpisodePublishedAtDescending : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int = compareValues(b.publishedAt, a.publishedAt)
}
