/*
 * Shows a paged feed of reels and plays the selected one through a shared media controller.
 * onCreate builds the pager and starts loading the feed. onStart creates a playback bridge whose
 * ready callback hands the player to the adapter. Every page selection then loads that reel's
 * resolved video into the controller and loops it, and onStop tears the player down again. Like,
 * follow and save actions run in lifecycleScope and refresh the adapter's social state from a
 * fresh repository fetch.
 */
package com.raltefen

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ReelsActivity : AppCompatActivity() {
    private lateinit var viewPager: ViewPager2
    /**
     * Assigned in setupViewPager during onCreate, so onStart, onStop and every callback can rely
     * on it already being set.
     */
    lateinit var adapter: ReelsAdapter
    val repository = ReelsRepository()
    /**
     * Non-null only between onStart and onStop, so each visible period gets its own bridge.
     */
    private var bridge: MfahPlaybackBridge? = null
    /**
     * Set only when the connected object is a MediaController. While it is null,
     * playReelAtPosition returns early and loadReels skips autoplay.
     */
    private var mediaController: MediaController? = null
    private var controllerFuture: ListenableFuture<MediaController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reels)

        viewPager = findViewById(R.id.viewPager)

        findViewById<ImageButton>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.uploadReel).setOnClickListener {
            startActivity(Intent(this, CreatorStudioActivity::class.java).putExtra("kind", "REEL"))
        }

        // Must run before loadReels, because the load coroutine writes its results into the
        // adapter this call creates.
        setupViewPager()
        loadReels()
    }

    override fun onStart() {
        super.onStart()

        // The controller may connect before or after the feed loads. Both onReady and loadReels
        // try to start playback, so whichever finishes second actually starts the reel.
        bridge = MfahPlaybackBridge(
            context = this,
            onReady = { connected ->
                mediaController = connected as? MediaController

                adapter.setPlayer(connected)

                if (adapter.itemCount > 0) {
                    playReelAtPosition(viewPager.currentItem)
                }
            },
            onFailure = { message ->
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            }
        )
    }

    override fun onStop() {
        // Pausing comes first, then the adapter is detached, then the bridge is released. This way
        // no view keeps a player whose connection is already gone.
        mediaController?.pause()

        adapter.setPlayer(null)

        mediaController = null

        bridge?.release()
        bridge = null

        super.onStop()
    }

    private fun setupViewPager() {
        adapter = ReelsAdapter(
            reels = mutableListOf(),
            onNextReel = {
                val next = viewPager.currentItem + 1

                if (next < adapter.itemCount) {
                    viewPager.currentItem = next
                }
            },
            onMoreOptions = { showMoreOptions(it) },
            onLikeClicked = { toggleLike(it) },
            onFollowClicked = { toggleFollow(it) }
        )

        viewPager.adapter = adapter

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)

                // Swiping and onNextReel both land here, so every page change restarts playback
                // on the new reel.
                playReelAtPosition(position)
            }
        })
    }

    private fun playReelAtPosition(position: Int) {
        // Without a controller there is nothing to play into, so a position chosen early is simply
        // ignored until onReady replays the current item.
        val connected = mediaController ?: return

        if (position >= adapter.itemCount) return

        val reel = adapter.getReel(position)

        // If the URL cannot be resolved to a direct source, the error is shown and the method
        // returns. The controller keeps whatever item it had, and the page is not marked as
        // selected.
        val source = try {
            MFAHVideoSourceResolver.requireDirectSource(reel.videoUrl)
        } catch (error: Exception) {
            Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()

            return
        }

        adapter.selectPage(position)

        val metadata = MediaMetadata.Builder()
            .setTitle(reel.caption.ifBlank { reel.songTitle })
            .setArtist(reel.creatorName)
            .setMediaType(MediaMetadata.MEDIA_TYPE_VIDEO)
            .build()

        val mediaItem = MediaItem.Builder()
            .setMediaId("reel:${reel.id}")
            .setUri(source)
            .setMediaMetadata(metadata)
            .build()

        connected.setMediaItem(mediaItem)
        // Repeat-one loops the single item, so the reel keeps replaying until the page changes.
        connected.repeatMode = Player.REPEAT_MODE_ONE
        connected.prepare()
        connected.play()
    }

    private fun toggleLike(reel: Reel) {
        lifecycleScope.launch {
            try {
                repository.toggleLike(reel.id)

                // The whole list is refetched and handed to updateSocialState instead of patching
                // one reel. A failure in either the toggle or the refetch produces the same
                // "Action Failed" toast.
                adapter.updateSocialState(repository.getReels())

                Toast.makeText(
                    this@ReelsActivity,
                    "Like preference saved",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (_: Exception) {
                Toast.makeText(
                    this@ReelsActivity,
                    "Action Failed",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun toggleFollow(reel: Reel) {
        lifecycleScope.launch {
            try {
                // Following is keyed by creatorId rather than the reel id.
                repository.toggleFollow(reel.creatorId)

                adapter.updateSocialState(repository.getReels())

                Toast.makeText(
                    this@ReelsActivity,
                    "Follow preference saved",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (_: Exception) {
                Toast.makeText(
                    this@ReelsActivity,
                    "Action Failed",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun loadReels() {
        val status = findViewById<TextView>(R.id.reelsStatus)

        status.isVisible = true
        status.text = "Loading Reels…"
        // Clearing the old retry listener means a tap while loading cannot launch a second
        // request.
        status.setOnClickListener(null)

        lifecycleScope.launch {
            try {
                val campaignId = intent.getStringExtra("CAMPAIGN_ID")

                // A campaign id turns that campaign's sponsored video into the feed
                val loaded = when {
                    campaignId != null -> {
                        // Only campaigns with a matching id and a non-blank video survive, so this
                        // branch yields zero or more reels. Each reel reuses the campaign id as
                        // its id, campaignId and creatorId.
                        AdvertisingBoard.campaigns()
                            .filter {
                                it.id == campaignId &&
                                    it.video.isNotBlank()
                            }
                            .map { campaign ->
                                Reel(
                                    campaignId = campaign.id,
                                    id = campaign.id,
                                    creatorId = campaign.id,
                                    videoUrl = campaign.video,
                                    thumbnailUrl = campaign.creative,
                                    caption = "Sponsored • ${campaign.title}",
                                    creatorName = campaign.advertiser,
                                    songTitle = campaign.title
                                )
                            }
                    }

                    else -> repository.getReels()
                }

                val reelId = intent.getStringExtra("REEL_ID")

                val searchQuery =
                    intent.getStringExtra("SEARCH_QUERY").orEmpty()

                val reels = loaded.filterNot { reel ->

                    when {
                        // When REEL_ID is present, every reel with a different id is dropped.
                        reelId != null && reel.id != reelId ->
                            true

                        // A blank query filters nothing. Otherwise the three fields are joined
                        // without separators, so a match can span a boundary: caption "Blue" plus
                        // song "Sky" matches "esk".
                        searchQuery.isNotBlank() &&
                            !(
                                reel.caption +
                                    reel.songTitle +
                                    reel.creatorName
                                ).contains(
                                    searchQuery,
                                    ignoreCase = true
                                ) ->
                            true

                        else ->
                            false
                    }
                }

                // This text is set on every success but only shown when the filtered list is
                // empty.
                status.text =
                    "No playable published Reels returned by MFAH. Tap to retry."

                status.isVisible = reels.isEmpty()
                status.setOnClickListener { loadReels() }

                adapter.updateReels(reels)

                // If the controller is not connected yet, onReady will start playback later from
                // the pager's current item.
                if (mediaController != null && reels.isNotEmpty()) {
                    playReelAtPosition(0)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling lifecycleScope stops the coroutine
                // instead of being reported as a failed request.
                throw error
            } catch (error: Exception) {
                // Any other error leaves the adapter's previous reels untouched. The status
                // becomes a visible retry button.
                Log.e("MFAH_REELS", "Feed request failed", error)

                status.text =
                    "Reels request failed: ${error.message}\nTap to retry."

                status.isVisible = true
                status.setOnClickListener { loadReels() }

                Toast.makeText(
                    this@ReelsActivity,
                    "Reels request failed: ${error.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun showMoreOptions(reel: Reel) {
        val dialog = BottomSheetDialog(this)
        // Apart from save, each option only shows a toast and dismisses the sheet.
        val view = layoutInflater.inflate(R.layout.layout_reels_more_options, null)

        view.findViewById<View>(R.id.optionPlaybackSpeed).setOnClickListener {
            Toast.makeText(this, "Playback Speed: 1.0x", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.optionVideoQuality).setOnClickListener {
            Toast.makeText(this, "Video Quality: Auto", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.optionCaptions).setOnClickListener {
            Toast.makeText(this, "Captions: Off", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.optionSaveReel).setOnClickListener {
            lifecycleScope.launch {
                try {
                    // The save runs in lifecycleScope, so it continues after the sheet is
                    // dismissed.
                    repository.saveReel(reel.id)

                    adapter.updateSocialState(repository.getReels())

                    Toast.makeText(
                        this@ReelsActivity,
                        "Reel Saved to Library",
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (_: Exception) {
                    Toast.makeText(
                        this@ReelsActivity,
                        "Save Failed",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            // The dismissal happens right away and does not wait for the save coroutine to finish.
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.optionCopyLink).setOnClickListener {
            Toast.makeText(this, "Link Copied", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        view.findViewById<View>(R.id.optionReport).setOnClickListener {
            Toast.makeText(this, "Report Submitted", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        dialog.setContentView(view)
        dialog.show()
    }
}
