/*
 * Wraps another comparator over entries and looks up display names in the activity's
 * stageParticipantNames map by entry key.
 */
package com.raltefen

import java.util.Comparator
import kotlin.comparisons.compareValues

// Breaks ties of the previous comparator by the participant's display name, case-insensitively.
class StageNameComparator(
    private val previous: Comparator<Map.Entry<String, String>>,
    private val activity: ListenRoomActivity
) : Comparator<Map.Entry<String, String>> {
    override fun compare(a: Map.Entry<String, String>, b: Map.Entry<String, String>): Int {
        val roleCompare = previous.compare(a, b)
        if (roleCompare != 0) return roleCompare
        val first = activity.stageParticipantNames[a.key]?.lowercase()
        val second = activity.stageParticipantNames[b.key]?.lowercase()
        // A key missing from the map gives a null name, which compareValues places before any
        // non-null name, and equal names return 0.
        return compareValues(first, second)
    }
}
