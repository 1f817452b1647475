/*
 * Lists podcasts and their published episodes from PodcastRepository, narrowed by optional intent
 * extras, and starts playback by handing an episode queue to CatalogPlaybackActivity. A
 * MediaController is connected to MfahPlaybackService in onCreate and released in onDestroy.
 * playEpisode stores the tapped podcast and episode in pendingPodcast and pendingEpisode. The
 * player listener reads those fields and writes one playback-history entry once the service
 * reports that episode as playing. recordedEpisodeId keeps that entry from being written again
 * while the same episode keeps playing.
 */
package com.raltefen

import android.content.ComponentName
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.bumptech.glide.Glide
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class PodcastActivity : AppCompatActivity() {
    private lateinit var podcastContainer: LinearLayout
    val repository = PodcastRepository()
    val playbackHistory = MFAHPlaybackHistory()
    private var mediaController: MediaController? = null
    /**
     * Set together with pendingPodcast in playEpisode; the listener needs both and returns early
     * if either is null.
     */
    private var pendingEpisode: Episode? = null
    private var pendingPodcast: Podcast? = null
    /**
     * Holds only the last recorded episode ID, so pausing and resuming the same episode does not
     * add another record. If another episode is recorded in between, the first one is recorded
     * again.
     */
    private var recordedEpisodeId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = android.widget.FrameLayout(this).apply { setBackgroundColor(Color.parseColor("#050505")) }
        val sv = ScrollView(this).apply { isFillViewport = true }
        // The 100dp bottom padding keeps the last card above the back button, which takes 60dp of
        // height plus a 24dp bottom margin, 84dp in all.
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(40), dp(20), dp(100)) }
        
        container.addView(TextView(this).apply { text = "MFAH PODCASTS"; textSize = 32f; setTextColor(Color.WHITE); typeface = Typeface.create("sans-serif-condensed-medium", Typeface.BOLD) })
        container.addView(TextView(this).apply { text = "THE GLOBAL VOICE NETWORK"; textSize = 12f; setTextColor(Color.RED); typeface = Typeface.DEFAULT_BOLD; letterSpacing = 0.2f; setPadding(0, dp(8), 0, dp(24)) })
        
        podcastContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        container.addView(podcastContainer)
        
        sv.addView(container)
        root.addView(sv)

        // finish() closes this screen and returns to whichever activity started it.
        val backBtn = Button(this).apply { text = "BACK TO HUB"; setTextColor(Color.WHITE); background = getDrawable(R.drawable.glass_button_red); setOnClickListener { finish() } }
        root.addView(backBtn, android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.MATCH_PARENT, dp(60)).apply { gravity = android.view.Gravity.BOTTOM; setMargins(dp(24), 0, dp(24), dp(24)) })

        setContentView(root)
        // Loading the list does not depend on the controller, so it starts before the controller
        // connection is requested.
        loadPodcasts()
        // The controller lives until onDestroy, so the history listener still hears the service's
        // player while the now-playing screen is in front.
        val future = MediaController.Builder(this, SessionToken(this, ComponentName(this, MfahPlaybackService::class.java))).buildAsync()
        controllerFuture = future
        // If building the controller fails or is cancelled, runCatching leaves mediaController
        // null. The listener then returns early and no history is recorded. directExecutor runs
        // this callback on whatever thread completes the future.
        future.addListener({ mediaController = runCatching { future.get() }.getOrNull()?.apply { addListener(playerListener) } }, MoreExecutors.directExecutor())
    }

    override fun onDestroy() {
        // releaseFuture cancels a build that is still pending or releases the controller that was
        // built. It must run before the activity goes away so the session connection is not kept
        // open.
        controllerFuture?.let(MediaController::releaseFuture)
        mediaController = null
        super.onDestroy()
    }

    private fun loadPodcasts() {
        lifecycleScope.launch {
            // Clearing first keeps a retry from stacking a second copy of the list or the old
            // error button.
            podcastContainer.removeAllViews()
            try {
                val items = repository.getPodcasts()
                // An absent SEARCH_QUERY becomes "" and an absent PODCAST_ID stays null; both mean
                // "no filter" below.
                val search = intent.getStringExtra("SEARCH_QUERY") ?: ""
                val requestedId = intent.getStringExtra("PODCAST_ID")
                val filtered = items.filter {
                    val idMatch = requestedId == null || it.id == requestedId
                    // Title, description and host are joined and searched case-insensitively, so
                    // the query "jazz" matches a podcast whose host field contains "Jazz".
                    val queryMatch = search.isBlank() || (it.title + it.description + it.host).contains(search, ignoreCase = true)
                    idMatch && queryMatch
                }
                if (filtered.isEmpty()) {
                    podcastContainer.addView(TextView(this@PodcastActivity).apply { text = "No published podcasts returned by MFAH."; setTextColor(Color.WHITE) })
                }
                filtered.forEach { podcast -> addPodcastGroup(podcast) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The retry button calls loadPodcasts again, which clears the container, including
                // this button, before reloading.
                podcastContainer.addView(Button(this@PodcastActivity).apply { text = "Podcasts failed: ${e.message}. RETRY"; setOnClickListener { loadPodcasts() } })
            }
        }
    }

    private fun addPodcastGroup(podcast: Podcast) {
        podcastContainer.addView(TextView(this).apply { text = podcast.title; setTextColor(Color.WHITE); textSize = 18f; typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(16), 0, dp(8)) })
        podcastContainer.addView(TextView(this).apply { text = podcast.description; setTextColor(Color.LTGRAY) })
        podcastContainer.addView(Button(this).apply {
            text = "FOLLOW / UNFOLLOW SHOW"
            setOnClickListener {
                lifecycleScope.launch {
                    try {
                        // The current follow state is read from the repository on each tap, so the
                        // button toggles against stored state rather than anything cached on
                        // screen.
                        if (repository.isFollowingPodcast(podcast.id)) {
                            repository.unfollowPodcast(podcast.id)
                        } else {
                            repository.followPodcast(podcast.id)
                        }
                        Toast.makeText(this@PodcastActivity, "Follow preference saved", Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Toast.makeText(this@PodcastActivity, "Follow failed: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
        // EPISODE_ID applies to every listed podcast. A podcast with no matching episode still
        // shows its title, description and follow button, but no cards.
        val requestedEpisodeId = intent.getStringExtra("EPISODE_ID")
        podcast.episodes.filter { it.isPublished && (requestedEpisodeId == null || it.id == requestedEpisodeId) }.forEach { episode ->
            addEpisodeCard(podcast, episode)
        }
    }

    private fun addEpisodeCard(podcast: Podcast, episode: Episode) {
        val card = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; background = cardBg(); setPadding(dp(16), dp(16), dp(16), dp(16)); gravity = android.view.Gravity.CENTER_VERTICAL }
        // Glide shows the logo placeholder until the podcast artwork loads; each card of the same
        // podcast loads the same artworkUrl.
        card.addView(ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP; Glide.with(this@PodcastActivity).load(podcast.artworkUrl).placeholder(R.drawable.mfah_logo).into(this) }, dp(60), dp(60))
        // Width 0 with weight 1 makes the text column take all the width left after the 60dp
        // image.
        card.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), 0, 0, 0)
            addView(TextView(this@PodcastActivity).apply { text = episode.title; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD })
            // Unlimited lines with no ellipsis show the full description.
            addView(TextView(this@PodcastActivity).apply { text = episode.description; maxLines = Int.MAX_VALUE; ellipsize = null; setTextColor(Color.LTGRAY); textSize = 12f })
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        
        card.setOnClickListener { playEpisode(podcast, episode) }

        podcastContainer.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(12)) })
    }

    private fun playEpisode(podcast: Podcast, episode: Episode) {
        lifecycleScope.launch {
            try {
                // The podcast is fetched again so the queue uses the repository's current
                // episodes, not the copy that built the cards.
                val refreshed = repository.getPodcast(podcast.id) ?: throw IllegalStateException("Podcast not found")
                val source = refreshed.episodes.find { it.id == episode.id } ?: throw IllegalStateException("Episode not found")
                // The queue holds only published episodes of the same media type as the tapped
                // one. Episodes that SharedMediaItems.episode throws on are dropped instead of
                // failing the whole queue.
                val items = refreshed.episodes
                    .filter { it.isPublished && it.mediaType == source.mediaType }
                    .mapNotNull { runCatching { SharedMediaItems.episode(refreshed, it) }.getOrNull() }
                // Built without runCatching, so if the tapped episode itself cannot become a media
                // item, the error reaches the toast below.
                val selected = SharedMediaItems.episode(refreshed, source)
                // With a queue of A, B and C and B tapped, playback starts at index 1. A tapped
                // episode missing from the queue, such as an unpublished one, gives -1, which
                // becomes 0, so the first item plays.
                val startIndex = items.indexOfFirst { it.mediaId == selected.mediaId }.coerceAtLeast(0)
                // Set before the player opens so the listener can match the episode when playback
                // begins.
                pendingPodcast = refreshed
                pendingEpisode = source
                CatalogPlaybackActivity.openItems(this@PodcastActivity, items, startIndex)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Toast.makeText(this@PodcastActivity, "Podcast playback failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Records the pending episode in playback history once, when it actually starts playing.
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Only a switch to playing can trigger a record; pauses and stops are ignored.
            if (!isPlaying) return
            val controller = mediaController ?: return
            val episode = pendingEpisode ?: return
            val podcast = pendingPodcast ?: return
            // Both IDs are trimmed before they are compared, so surrounding spaces cannot stop a
            // match.
            val currentId = controller.currentMediaItem?.mediaId?.trim().orEmpty()
            val episodeId = episode.id.trim()
            // currentId is empty when no item is loaded, so it never matches the episode's media ID
            // "podcast:<podcastId>:<episodeId>" that SharedMediaItems.episode gives it.
            if (episodeId.isBlank() || currentId != "podcast:${podcast.id}:$episodeId" || recordedEpisodeId == episodeId) return
            // Set before the write is launched, so another isPlaying event during the write cannot
            // start a second record of the same episode.
            recordedEpisodeId = episodeId
            lifecycleScope.launch {
                try {
                    // Position is clamped to at least 0. An unknown duration, which Media3 reports
                    // as a negative value, is passed as 0.
                    playbackHistory.recordPlayback(
                        episodeId,
                        "episode",
                        episode.title,
                        podcast.host,
                        podcast.id,
                        podcast.title,
                        podcast.artworkUrl,
                        episode.mediaUrl,
                        controller.currentPosition.coerceAtLeast(0L),
                        controller.duration.takeIf { it > 0L } ?: 0L,
                        false
                    )
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Kept so onDestroy can release the controller even if the build has not finished yet.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    /**
     * Converts dp to pixels and truncates: at density 2.625, dp(20) is 52.5, stored as 52.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    /**
     * Returns a new drawable on each call, so each card has its own background instance.
     */
    private fun cardBg() = GradientDrawable().apply { setColor(Color.parseColor("#1AFFFFFF")); cornerRadius = dp(12).toFloat() }
}
