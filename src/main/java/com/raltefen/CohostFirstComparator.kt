/*
 * Entries whose value is exactly cohost rank ahead of every other entry.
 */
package com.raltefen

import java.util.Comparator
import kotlin.comparisons.compareValues

// Orders co-hosts ahead of every other stage role.
class CohostFirstComparator : Comparator<Map.Entry<String, String>> {
    override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int {
        // Each side maps to 0 or 1, so two co-hosts or two others compare equal.
        return compareValues(
            if (a.value == "cohost") 0 else 1,
            if (b.value == "cohost") 0 else 1
        )
    }
}
