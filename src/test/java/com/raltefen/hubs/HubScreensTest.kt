/*
 * Checks the navigation of three hub screens. Each test taps its labels in order and compares the
 * class names of the activities started against an expected list.
 */
package com.raltefen.hubs

import android.app.Activity
import com.raltefen.ArtistHighlightsActivity
import com.raltefen.CommunityActivity
import com.raltefen.FriendsHubActivity
import com.raltefen.GroupHubActivity
import com.raltefen.MFAHEntertainmentActivity
import com.raltefen.MessagesActivity
import com.raltefen.MfahNetworkSpotlightActivity
import com.raltefen.NewsNetworkRoomActivity
import com.raltefen.NotificationsActivity
import com.raltefen.RadioActivity
import com.raltefen.RoomsActivity
import com.raltefen.SharedMediaActivity
import com.raltefen.TestApp
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The hub screens: each entry opens its screen. */
@RunWith(RobolectricTestRunner::class)
class HubScreensTest {
    @Before fun start() = TestApp.start()

    /** Taps each label and returns the screens started, in order. */
    private fun opened(activity: Activity, labels: List<String>) = labels.map { label ->
        activity.tap(label)
        // nextStartedActivity removes the intent it returns, which pairs each tap with the one
        // activity it started. A tap that starts nothing gives null, and a tap that starts two
        // shifts every later entry, so either way the comparison fails.
        shadowOf(activity).nextStartedActivity.component?.className
    }

    @Test
    fun communityHubOpensEachCommunityScreen() {
        val activity = Robolectric.buildActivity(CommunityActivity::class.java).setup().get()
        // Labels and targets differ in name: Friend Requests opens the friends hub, and Artist
        // Communities opens the artist highlights screen.
        assertEquals(listOf(RoomsActivity::class, MessagesActivity::class, GroupHubActivity::class, FriendsHubActivity::class, ArtistHighlightsActivity::class, NotificationsActivity::class).map { it.java.name },
            opened(activity, listOf("Listen Rooms", "Messages", "Group Hub", "Friend Requests", "Artist Communities", "Notifications")))
    }

    @Test
    fun groupHubOpensEachGroupScreen() {
        val activity = Robolectric.buildActivity(GroupHubActivity::class.java).setup().get()
        assertEquals(listOf(FriendsHubActivity::class, MessagesActivity::class, SharedMediaActivity::class, RoomsActivity::class, ArtistHighlightsActivity::class).map { it.java.name },
            opened(activity, listOf("OPEN FRIENDS", "OPEN MESSAGES", "OPEN SHARED MEDIA", "OPEN ROOMS", "OPEN HIGHLIGHTS")))
    }

    @Test
    fun networkSpotlightOpensThePartsOfTheNetwork() {
        val activity = Robolectric.buildActivity(MfahNetworkSpotlightActivity::class.java).setup().get()
        // Box Office opens MFAHEntertainmentActivity, the screen tested in BoxOfficeTest.
        assertEquals(listOf(RadioActivity::class, MFAHEntertainmentActivity::class, NewsNetworkRoomActivity::class).map { it.java.name },
            opened(activity, listOf("Radio", "Box Office", "News Network")))
    }
}
