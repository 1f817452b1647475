/*
 * Sorts by the wrapped comparator, breaking ties by higher follower count first.
 */
package com.raltefen

class TrendingFollowersComparator(private val thisComparator: Comparator<Podcast>) : Comparator<Podcast> {
    override fun compare(a: Podcast, b: Podcast): Int {
        val primary = thisComparator.compare(a, b)
        return if (primary != 0) primary else compareValues(b.followerCount, a.followerCount)
    }
}
