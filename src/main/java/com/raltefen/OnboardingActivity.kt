/*
 * Runs a swipeable onboarding walkthrough that shows a fixed list of title, description and image
 * pages in a ViewPager2, with a row of dots that tracks the visible page, then hands off to
 * registration. The page list feeds a RecyclerView adapter that binds one page per position. A
 * page-change callback keeps the dots and the button label in step with whichever page is
 * selected, whether by swipe or by the button. The button either advances one page or, on the last
 * page, marks onboarding complete and replaces this screen with RegisterActivity. The dots, the
 * adapter count and the last-page checks all read their size from the same list, so they stay the
 * same length.
 */
package com.raltefen

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

class OnboardingActivity : AppCompatActivity() {

    /**
     * The three views are lateinit and only assigned in onCreate after setContentView, so reading
     * any of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewPager: ViewPager2
    private lateinit var indicatorLayout: LinearLayout
    /**
     * Its label flips between two texts in the page callback, and its click either advances the
     * pager or leaves the screen, so it serves as both the next and the finish control.
     */
    private lateinit var btnNext: Button

    /**
     * Holds one page's content; imageRes is a drawable resource id passed straight to
     * ImageView.setImageResource during binding.
     */
    data class OnboardingItem(
        val title: String,
        val description: String,
        val imageRes: Int
    )

    /**
     * List order is page order: index 0 is shown first, and the last entry (index 6 of seven) is
     * the page on which the button switches to account creation. Adding or removing entries
     * changes the page count, the dot count and the last-page checks together, because each reads
     * size from this list.
     */
    private val onboardingItems = listOf(
        OnboardingItem(
            "Welcome to the MFAH Ecosystem",
            "Music, entertainment, communication, community, navigation, and travel — connected through the My Favorite Artist Headphones experience.  " +
            "One Connected Identity " +
            "Your MFAH account connects your profile with supported entertainment, communication, and community experiences, reducing the need to think of each feature as a separate destination.  " +
            "Entertainment for Different Moments " +
            "Discover music and radio when you want to listen, movies and microdramas when you want to watch, and community experiences when you want to connect.  " +
            "From Home to the Road " +
            "MFAH brings destination discovery and travel-related tools into the broader experience, connecting everyday entertainment with the places people visit.  " +
            "Explore Before You Join " +
            "This guide explains what each service is designed to offer. Certain services may require subscriptions, supported devices, carrier activation, provider access, or licensing.",
            R.drawable.mfah_logo
        ),
        OnboardingItem(
            "Music, Radio & Podcasts",
            "A connected listening and discovery experience for music fans, radio audiences, podcast listeners, and creators.  " +
            "MFAH Music " +
            "Explore artists, tracks, albums, playlists, and available music purchases. Organize your listening around the artists and recordings you enjoy.  " +
            "MFAH Radio " +
            "Access the MFAH radio listening experience and discover live programming. Radio offers a continuous listening option alongside on-demand music.  " +
            "Podcasts " +
            "Find spoken-word programs and episodes, from conversations and interviews to entertainment and special-interest content.  " +
            "Music Videos " +
            "Move from listening to watching with available music-video experiences and visual artist content.  " +
            "Listening Rooms " +
            "Bring people together around music through supported shared-listening and community room features.  " +
            "Artist & Community Connection " +
            "Explore supported ways to connect with artists, share music interests, and participate in the MFAH community.",
            R.drawable.mfah_app_intro
        ),
        OnboardingItem(
            "Cinema & Video Entertainment",
            "From a 90-second microdrama to a feature-length movie, MFAH Cinema brings multiple forms of screen entertainment together.  " +
            "90-Second Microdramas " +
            "Enjoy compact dramatic stories that can begin around 90 seconds, with quick episodes designed for short viewing sessions.  " +
            "Episodic & Full-Length Stories " +
            "Follow multi-episode microdramas or discover longer, movie-length productions. Storytelling can range from short chapters to complete cinematic experiences.  " +
            "Movies & Sitcoms " +
            "Browse available movies and series using titles, artwork, seasons, episodes, and program descriptions.  " +
            "Reels & Video Discovery " +
            "Explore short-form videos and creator content through supported discovery and viewing experiences.  " +
            "Creators & Rights " +
            "Eligible creators may submit original work for consideration. Distribution and monetization depend on review, rights, and applicable agreements.  " +
            "MFAH TV — Upcoming " +
            "The proposed television network experience includes channel discovery, guides, and programming. Television licensing and playable-channel availability are still being pursued; this is not advertised as an active licensed channel lineup.",
            R.drawable.mfah_tv_logo
        ),
        OnboardingItem(
            "Navigator & Travel",
            "Find destinations, explore places, and connect navigation with travel discovery.  " +
            "Destination Search " +
            "Look up destinations and useful nearby places, including attractions, accommodations, restaurants, and services where data is available.  " +
            "Driving Navigation " +
            "Plan driving journeys and use supported route guidance to travel toward your destination.  " +
            "Travel & Tourism " +
            "Discover destination information and explore local experiences, attractions, and tourism resources.  " +
            "Family & Group Travel " +
            "Connect travel planning with optional MFAH Friends & Family features. Location sharing must be independently enabled by each participant.  " +
            "Connected Vehicle Experience " +
            "MFAH Navigator is part of the broader vision for connected vehicle experiences, subject to supported devices and integrations.",
            R.drawable.mfah_navigator_logo
        ),
        OnboardingItem(
            "Communication & Community · MFAH Phone",
            "Communication. Connection. One MFAH Experience. " +
            "Explore supported personal and group communication services.  " +
            "Voice Calling " +
            "Stay connected with friends, family, colleagues, and business contacts using supported voice-calling services.  " +
            "Video Calling " +
            "Connect face to face through video communication for personal conversations and professional discussions.  " +
            "Messaging " +
            "Keep conversations and supported media sharing connected with your MFAH identity.  " +
            "Phone Numbers & Wireless " +
            "Explore phone-number and plan-management experiences. Carrier-provided cellular service requires supported activation, coverage, and any applicable paid plan; app registration alone does not activate a wireless line.  " +
            "Group Communication " +
            "Bring multiple people together using supported group calling or communication features.  " +
            "Friends, Family & Personal Circles " +
            "Organize your connections and use optional location-sharing controls with participant consent.  " +
            "Privacy & Account Control " +
            "Understand permissions for microphone, camera, contacts, and location; control participation and access through supported account and device settings.",
            R.drawable.mfah_logo
        ),
        OnboardingItem(
            "Creators, Events & MFAH Boardrooms",
            "Where Business, Communication & Collaboration Come Together.  " +
            "Business Meetings " +
            "Bring participants together for professional conversations, project discussions, planning sessions, and collaboration.  " +
            "Virtual Conferences " +
            "Support organized discussions and conference-style experiences through available meeting capabilities.  " +
            "Professional Presentations " +
            "Use a structured environment for ideas, project reviews, business opportunities, and collaboration.  " +
            "Business Owners & Entrepreneurs " +
            "Connect with prospects, collaborators, and partners through dedicated professional communication experiences.  " +
            "Corporate Teams " +
            "Use boardroom experiences for team discussions, operational reviews, and coordinated planning.  " +
            "Organizers & Participants " +
            "Distinguish hosting from joining. Meeting access, approvals, and any paid requirements should be clear before participation.  " +
            "Connected to MFAH Phone " +
            "Boardrooms complements messaging and calling by offering a dedicated professional setting.  " +
            "Creator Submissions & Events " +
            "Explore eligible creator submissions, event discovery, and organizer opportunities under the applicable review and participation rules.",
            R.drawable.mfah_logo
        ),
        OnboardingItem(
            "Navigator · Transportation & Advertising",
            "Your World. Your Journey. Your Way. " +
            "Explore how people move — and how businesses can be discovered.  " +
            "Walking " +
            "Explore nearby destinations on foot, including sightseeing, shopping districts, campuses, and attractions.  " +
            "Driving " +
            "Search for destinations and plan car journeys with supported navigation information.  " +
            "Taxi & Rideshare " +
            "Explore transportation choices and connections to supported providers where available. This does not imply MFAH directly operates a taxi fleet.  " +
            "Bus & Public Transit " +
            "Consider buses and other transit options where local route and schedule data are supported.  " +
            "Cycling " +
            "Explore destinations by bicycle, subject to available routing data and local infrastructure.  " +
            "Electric Vehicles " +
            "Discover EV-oriented travel information and charging-related destinations where supported.  " +
            "Truck Mode " +
            "Professional driver workflows include planned or supported routing, fuel, parking, accounting, settlements, and specialized subscription tools; specific features depend on the available tier.  " +
            "Travel & Tourism Discovery " +
            "Explore hotels, restaurants, events, attractions, and destination resources while planning a journey.  " +
            "Business Advertising " +
            "Hotels, restaurants, tourism organizations, event organizers, and local businesses can explore eligible listings, enhanced visibility, sponsored placements, and campaign programs. Availability and pricing depend on the approved MFAH Navigator advertising offering.  " +
            "Advertiser Value " +
            "Connect business discovery to travel and destination interests without guaranteeing audience size, impressions, conversions, or results.",
            R.drawable.mfah_navigator_logo
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        viewPager = findViewById(R.id.viewPager)
        indicatorLayout = findViewById(R.id.indicatorLayout)
        btnNext = findViewById(R.id.btnNext)

        val adapter = OnboardingAdapter(onboardingItems)
        viewPager.adapter = adapter
        // Keeps one page on each side of the current one laid out, so a neighbouring page is
        // already bound when the user starts swiping toward it.
        viewPager.offscreenPageLimit = 1

        // setupIndicators must run before setCurrentIndicator, because the latter only walks
        // children that already exist; with no dots yet it would do nothing. The explicit call
        // with 0 highlights the first dot at launch instead of relying on a page-selected event.
        setupIndicators()
        setCurrentIndicator(0)

        // Fires for both swipes and programmatic setCurrentItem calls from the button, so this is
        // the single place that syncs the dots and the button label. With seven pages, selecting
        // position 6 matches size - 1 and shows the account label; moving back to 5 restores NEXT.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                setCurrentIndicator(position)
                if (position == onboardingItems.size - 1) {
                    btnNext.text = "CREATE YOUR MFAH ACCOUNT"
                } else {
                    btnNext.text = "NEXT"
                }
            }
        })

        // Reads the pager's current item at click time rather than a stored index, so the check
        // stays correct after swipes. With seven pages on page 5, the check 6 < 7 passes and the
        // pager moves to page 6; on page 6, the check 7 < 7 fails and the else branch runs.
        btnNext.setOnClickListener {
            if (viewPager.currentItem + 1 < onboardingItems.size) {
                // Passing true animates the scroll, and the page-selected event it triggers is
                // what updates the dots and the label.
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            } else {
                // Set onboarding complete and go to registration
                SessionRouter.setOnboardingComplete(this, true)
                // SessionRouter.setOnboardingComplete is called before startActivity and finish,
                // so the completion call runs while this activity is still alive and before
                // registration is launched.
                val intent = Intent(this, RegisterActivity::class.java)
                startActivity(intent)
                // overridePendingTransition right after startActivity applies the fade pair to
                // this transition. finish then removes onboarding from the back stack, so Back
                // from registration does not reopen it.
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finish()
            }
        }
    }

    /**
     * Creates one ImageView per onboarding item, all starting inactive, and appends them to
     * indicatorLayout. It adds without clearing, so a second call would double the dots; onCreate
     * calls it once. One LayoutParams instance is shared by every dot, and setMargins takes
     * pixels, giving 8 px on each side and 16 px between neighbours.
     */
    private fun setupIndicators() {
        val indicators = arrayOfNulls<ImageView>(onboardingItems.size)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(8, 0, 8, 0)
        for (i in indicators.indices) {
            indicators[i] = ImageView(applicationContext)
            indicators[i]?.setImageResource(R.drawable.indicator_inactive)
            indicators[i]?.layoutParams = layoutParams
            indicatorLayout.addView(indicators[i])
        }
    }

    /**
     * Sets every dot inactive except the one at index. Each child is cast to ImageView, so
     * indicatorLayout must contain only the dots added by setupIndicators. An index outside 0
     * until childCount leaves all dots inactive. With seven dots and index 2, dots 0, 1 and 3 to 6
     * become inactive and dot 2 becomes active.
     */
    private fun setCurrentIndicator(index: Int) {
        val childCount = indicatorLayout.childCount
        for (i in 0 until childCount) {
            val imageView = indicatorLayout.getChildAt(i) as ImageView
            if (i == index) {
                imageView.setImageResource(R.drawable.indicator_active)
            } else {
                imageView.setImageResource(R.drawable.indicator_inactive)
            }
        }
    }

    /**
     * Wraps the supplied list: ViewPager2 takes getItemCount as its page count and calls
     * onBindViewHolder with each page position.
     */
    inner class OnboardingAdapter(private val items: List<OnboardingItem>) :
        RecyclerView.Adapter<OnboardingAdapter.ViewHolder>() {

        /**
         * Looks up the three child views once when a page view is inflated, so rebinding a
         * recycled holder only sets text and image.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.textTitle)
            val desc: TextView = view.findViewById(R.id.textDescription)
            val image: ImageView = view.findViewById(R.id.imageOnboarding)
        }

        /**
         * attachToRoot is false because RecyclerView attaches the holder's view itself; passing
         * the parent still lets the item layout's layout params be resolved against it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_onboarding, parent, false)
            return ViewHolder(view)
        }

        /**
         * position stays within 0 until getItemCount, so indexing items directly stays in range.
         * All three views are overwritten on each bind, so no content from a recycled page
         * remains.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            holder.title.text = item.title
            holder.desc.text = item.description
            holder.image.setImageResource(item.imageRes)
        }

        /**
         * Backed by the same list as onboardingItems, so the page count equals the dot count built
         * by setupIndicators.
         */
        override fun getItemCount(): Int = items.size
    }
}
