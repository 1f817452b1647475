/*
 * Orders podcasts by createdAt, newest first, by swapping compareValues arguments.
 */
package com.raltefen

class CreatorPodcastsNewestFirst : Comparator<Podcast> {
    override fun compare(a: Podcast, b: Podcast): Int = compareValues(b.createdAt, a.createdAt)
}
