/*
 * Shows a vertical feed of reels in which one shared Player is lent to at most one view holder:
 * the attached holder whose bound position equals the selected page. Calls to setPlayer and
 * selectPage, and the bind, attach, detach and recycle callbacks, each drop stale ownership and,
 * except detach and recycle, then call transferOwnership, which clears the PlayerView of every
 * other attached holder and attaches the player to the new owner. Each holder's play/pause, seek
 * bar, mute long-press and fullscreen button act only through ownedPlayer, so a holder that has
 * lost ownership cannot drive playback. The owner's progress and button state change when the host
 * calls updatePlaybackUi, as well as after a toggle or a seek. Binding also wires the social
 * buttons and sends promoted-content taps to a film, series or creator profile screen.
 */
package com.raltefen

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.raltefen.fixtures.FilmFixtures

/**
 * The list of reels is replaced wholesale by updateReels and updateSocialState, and the callbacks
 * pass user actions back to the host.
 */
class ReelsAdapter(
    private var reels: List<Reel>,
    private val onNextReel: () -> Unit,
    private val onMoreOptions: (Reel) -> Unit,
    private val onLikeClicked: (Reel) -> Unit,
    private val onFollowClicked: (Reel) -> Unit,
) : RecyclerView.Adapter<ReelsAdapter.ReelViewHolder>() {
    /**
     * Player shared by all rows; null means no holder may show or control playback.
     */
    private var player: Player? = null
    /**
     * Stays at -1 until selectPage is first called.
     */
    private var selectedPage = -1
    /**
     * Holder whose PlayerView currently holds the player; at most one, and reset to null whenever
     * that holder is rebound, detached or recycled.
     */
    private var owner: ReelViewHolder? = null
    /**
     * linkedSetOf keeps attach order, so if two attached holders share a boundPosition,
     * firstOrNull in transferOwnership picks the one attached first.
     */
    private val attachedHolders = linkedSetOf<ReelViewHolder>()

    /**
     * The identity check makes repeated calls with the same player do nothing; the old owner is
     * cleared before the new player is stored, so no PlayerView keeps the previous player.
     */
    fun setPlayer(value: Player?) {
        if (player === value) return
        owner?.clearPlayer("player changed")
        owner = null
        player = value
        transferOwnership()
    }

    /**
     * The holder for the new page only gets the player if it is already attached; if not,
     * onViewAttachedToWindow hands it over once the view appears.
     */
    fun selectPage(position: Int) {
        selectedPage = position
        Log.d(TAG, "page=$position player=${player?.let(System::identityHashCode)}")
        transferOwnership()
    }

    // Gives the shared player to the attached holder of the selected page and clears all others.
    private fun transferOwnership() {
        // With no player, newOwner is null and the loop below clears every attached holder.
        val newOwner = if (player == null) null
        else attachedHolders.firstOrNull { it.boundPosition == selectedPage }
        // The current owner is cleared only when ownership actually moves, so a holder that stays
        // owner keeps its PlayerView binding.
        if (owner !== newOwner) {
            owner?.clearPlayer("page ownership transfer")
            owner = null
        }
        // Every non-owner is reset each time, which returns its seek bar and play button to the
        // idle state.
        attachedHolders.filter { it !== newOwner }.forEach { it.clearPlayer("not selected") }
        if (newOwner != null) {
            owner = newOwner
            // checkNotNull cannot fail here because newOwner is only non-null when player was
            // non-null.
            newOwner.attachPlayer(checkNotNull(player))
        }
    }

    /**
     * Only the owner refreshes; every other holder keeps the idle state left by clearPlayer.
     */
    fun updatePlaybackUi() {
        owner?.updatePlaybackUi()
    }

    /**
     * Throws for a position outside the current list.
     */
    fun getReel(position: Int): Reel = reels[position]

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ReelViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_reel, parent, false)

        return ReelViewHolder(view)
    }

    /**
     * A holder can be rebound while still attached, so it gives up ownership and its player before
     * taking the new position and reel; if still attached, transferOwnership may then hand the
     * player back when the new position is the selected page.
     */
    override fun onBindViewHolder(
        holder: ReelViewHolder,
        position: Int,
    ) {
        if (owner === holder) owner = null
        holder.clearPlayer("bind")
        holder.boundPosition = position
        holder.bind(reels[position])
        Log.d(TAG, "bind ${holder.description()} selected=$selectedPage")
        if (holder in attachedHolders) transferOwnership()
    }

    override fun getItemCount(): Int = reels.size

    /**
     * Resetting boundPosition on every attached holder keeps positions from the old list from
     * matching the selected page; notifyDataSetChanged then rebinds the rows, and each rebinding
     * of an attached holder calls transferOwnership.
     */
    fun updateReels(newReels: List<Reel>) {
        owner?.clearPlayer("data refresh")
        owner = null
        attachedHolders.forEach {
            it.clearPlayer("data refresh")
            it.boundPosition = RecyclerView.NO_POSITION
        }
        reels = newReels
        notifyDataSetChanged()
    }

    /**
     * Replaces reels by matching id while keeping the list's order and length; for reels [a, b]
     * and updated [b2] with b2 sharing b's id the result is [a, b2]; if updated repeats an id,
     * associateBy keeps the last one.
     */
    fun updateSocialState(updated: List<Reel>) {
        val byId = updated.associateBy { it.id }
        reels = reels.map { byId[it.id] ?: it }
        // Every visible row is rebound in place (the payload keeps the same holder), which clears
        // its player; onBindViewHolder then hands it back to the selected attached holder.
        notifyItemRangeChanged(0, reels.size, Unit)
    }

    /**
     * Handles the case where selectPage ran before the selected page's view was attached.
     */
    override fun onViewAttachedToWindow(holder: ReelViewHolder) {
        super.onViewAttachedToWindow(holder)
        attachedHolders.add(holder)
        Log.d(TAG, "attached ${holder.description()} selected=$selectedPage")
        transferOwnership()
    }

    /**
     * The holder leaves the set before it is cleared, so no later transferOwnership can pick it;
     * ownership is not passed on here, so no holder has the player until the next selectPage,
     * attach or bind.
     */
    override fun onViewDetachedFromWindow(holder: ReelViewHolder) {
        Log.d(TAG, "detached ${holder.description()} owner=${owner === holder}")
        attachedHolders.remove(holder)
        if (owner === holder) owner = null
        holder.clearPlayer("detached")
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Also forgets the bound position, since the holder will be reused for another reel.
     */
    override fun onViewRecycled(holder: ReelViewHolder) {
        Log.d(TAG, "recycled ${holder.description()} owner=${owner === holder}")
        attachedHolders.remove(holder)
        if (owner === holder) owner = null
        holder.clearPlayer("recycled")
        holder.boundPosition = RecyclerView.NO_POSITION
        super.onViewRecycled(holder)
    }

    /**
     * One feed row; it reads the adapter's owner and selectedPage to decide whether it may control
     * the shared player.
     */
    inner class ReelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Set only by the adapter and compared against selectedPage; NO_POSITION after recycling
         * or a data refresh.
         */
        var boundPosition: Int = RecyclerView.NO_POSITION
        private var boundReel: Reel? = null
        /**
         * True only while the user drags the seek bar of the owning holder; it stops
         * updatePlaybackUi from moving the thumb under the user's finger.
         */
        private var dragging = false
        private val playerView: PlayerView = itemView.findViewById(R.id.playerView)

        private val creatorAvatar: ImageView = itemView.findViewById(R.id.creatorAvatar)
        private val creatorName: TextView = itemView.findViewById(R.id.creatorName)
        private val songTitle: TextView = itemView.findViewById(R.id.songTitle)
        private val artistName: TextView = itemView.findViewById(R.id.artistName)
        private val songProgressBar: SeekBar = itemView.findViewById(R.id.songProgressBar)
        private val btnPlayPause: ImageView = itemView.findViewById(R.id.btnPlayPause)
        private val btnNextReel: View = itemView.findViewById(R.id.btnNextReel)
        private val likeCount: TextView = itemView.findViewById(R.id.likeCount)
        private val commentCount: TextView = itemView.findViewById(R.id.commentCount)
        private val albumArtworkMini: ImageView = itemView.findViewById(R.id.albumArtworkMini)
        private val btnMore: View = itemView.findViewById(R.id.btnMore)
        private val btnLike: ImageView = itemView.findViewById(R.id.btnLike)
        private val btnFollow: Button = itemView.findViewById(R.id.btnFollow)
        private val verifiedBadge: ImageView = itemView.findViewById(R.id.verifiedBadge)
        private val btnSave: ImageView = itemView.findViewById(R.id.btnSave)
        private val btnComment: ImageView = itemView.findViewById(R.id.btnComment)
        private val btnShare: ImageView = itemView.findViewById(R.id.btnShare)

        init {
            // A maximum of 1000 gives progress in tenths of a percent; the bar and button stay
            // disabled until updatePlaybackUi runs on an owned player.
            songProgressBar.max = 1000
            songProgressBar.isEnabled = false
            btnPlayPause.isEnabled = false
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play)
            btnPlayPause.setOnClickListener { togglePlayback() }
            playerView.setOnClickListener { togglePlayback() }
            // Pauses the feed's player only if this holder owns it, then opens a one-item
            // fullscreen playback with media id "reel:" plus the reel id; an
            // IllegalArgumentException raised here is shown to the user as a long toast with its
            // message.
            itemView.findViewById<Button>(R.id.btnReelFullscreen).setOnClickListener {
                val reel = boundReel ?: return@setOnClickListener
                try {
                    val source = MFAHVideoSourceResolver.resolve(reel)
                    val activePlayer = ownedPlayer()
                    activePlayer?.pause()
                    val item =
                        MediaItem.Builder()
                            .setMediaId("reel:${reel.id}")
                            .setUri(source)
                            .setMediaMetadata(
                                MediaMetadata.Builder()
                                    .setTitle(songTitle.text)
                                    .setArtist(creatorName.text)
                                    .setMediaType(MediaMetadata.MEDIA_TYPE_VIDEO)
                                    .build(),
                            )
                            .build()
                    CatalogPlaybackActivity.openItems(
                        itemView.context,
                        listOf(item),
                        fullscreen = true,
                    )
                } catch (error: IllegalArgumentException) {
                    Toast.makeText(itemView.context, error.message, Toast.LENGTH_LONG).show()
                }
            }
            songProgressBar.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean,
                    ) = Unit

                    // A drag only counts if the holder owns the player when it starts, so dragging
                    // a non-owner's bar never seeks.
                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        dragging = ownedPlayer() != null
                    }

                    // The seek target scales duration by the bar fraction: a 60000 ms item at
                    // progress 250 of 1000 seeks to 15000 ms; dragging is reset and the UI
                    // refreshed even when no seek happens, so the thumb snaps back to the real
                    // position.
                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        val activePlayer = ownedPlayer()
                        if (dragging &&
                            activePlayer != null &&
                            activePlayer.duration > 0L &&
                            activePlayer.isCurrentMediaItemSeekable &&
                            activePlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                        ) {
                            val target =
                                (
                                    activePlayer.duration *
                                        (seekBar.progress.toDouble() / seekBar.max)
                                ).toLong()
                            Log.d(TAG, "seek ${description()} positionMs=$target")
                            activePlayer.seekTo(target)
                        }
                        dragging = false
                        updatePlaybackUi()
                    }
                },
            )
        }

        /**
         * Both checks are needed, and the player is read from the PlayerView rather than the
         * adapter, so it is null again as soon as clearPlayer runs.
         */
        internal fun ownedPlayer(): Player? =
            if (owner === this && boundPosition == selectedPage) playerView.player else null

        fun description() =
            "holder=${System.identityHashCode(this)} page=$boundPosition id=${boundReel?.id}"

        /**
         * Skips reassigning a player the PlayerView already holds, but always refreshes the
         * controls.
         */
        fun attachPlayer(activePlayer: Player) {
            if (playerView.player !== activePlayer) {
                Log.d(TAG, "attachPlayer ${description()} player=${System.identityHashCode(activePlayer)}")
                playerView.player = activePlayer
            }
            updatePlaybackUi()
        }

        /**
         * Resets the controls to the idle state even when no player was attached, so a freshly
         * bound holder always starts with zero progress and a play icon.
         */
        fun clearPlayer(reason: String) {
            if (playerView.player != null) {
                Log.d(TAG, "clearPlayer ${description()} reason=$reason")
                playerView.player = null
            }
            dragging = false
            songProgressBar.progress = 0
            songProgressBar.isEnabled = false
            btnPlayPause.isEnabled = false
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play)
            btnPlayPause.contentDescription = "Play Reel"
        }

        /**
         * Decides by playWhenReady, so a player that is buffering while set to play is paused
         * rather than started again.
         */
        private fun togglePlayback() {
            val activePlayer = ownedPlayer() ?: return
            if (!activePlayer.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) return
            if (activePlayer.playWhenReady) activePlayer.pause() else activePlayer.play()
            Log.d(TAG, "toggle ${description()} playWhenReady=${activePlayer.playWhenReady}")
            updatePlaybackUi()
        }

        /**
         * An unknown duration is negative in Media3, so hasDuration is false and the bar stays at
         * 0; with position 30000 ms of 120000 ms progress is 250, and coerceIn caps a position
         * past the end at 1000.
         */
        fun updatePlaybackUi() {
            val activePlayer = ownedPlayer() ?: return
            val duration = activePlayer.duration
            val hasDuration = duration > 0L
            songProgressBar.isEnabled =
                hasDuration &&
                    activePlayer.isCurrentMediaItemSeekable &&
                    activePlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
            if (!dragging) {
                songProgressBar.progress =
                    if (hasDuration) {
                        ((activePlayer.currentPosition.toDouble() / duration) * songProgressBar.max)
                            .toInt()
                            .coerceIn(0, songProgressBar.max)
                    } else {
                        0
                    }
            }
            btnPlayPause.isEnabled = activePlayer.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)
            btnPlayPause.setImageResource(
                if (activePlayer.playWhenReady) R.drawable.ic_pause else android.R.drawable.ic_media_play,
            )
            btnPlayPause.contentDescription =
                if (activePlayer.playWhenReady) "Pause Reel" else "Play Reel"
        }

        /**
         * Holders are reused, so every listener is set again here to capture the new reel; a reel
         * with a non-blank campaignId gets a "Sponsored" name prefix and has its like, comment,
         * follow and count views hidden.
         */
        fun bind(reel: Reel) {
            boundReel = reel
            creatorName.text =
                if (reel.campaignId.isNotBlank()) "Sponsored • ${reel.creatorName}" else reel.creatorName
            val socialVisibility = if (reel.campaignId.isBlank()) View.VISIBLE else View.GONE
            btnLike.visibility = socialVisibility
            btnComment.visibility = socialVisibility
            btnFollow.visibility = socialVisibility
            likeCount.visibility = socialVisibility
            commentCount.visibility = socialVisibility
            btnSave.setOnClickListener { onMoreOptions(reel) }
            btnComment.setOnClickListener {
                itemView.context.startActivity(
                    android.content.Intent(itemView.context, ReelCommentsActivity::class.java)
                        .putExtra("REEL_ID", reel.id),
                )
            }
            btnShare.setOnClickListener {
                // Does nothing when sharing is not allowed; otherwise it shares the caption
                // followed by a line with the reel id.
                if (!reel.sharingAllowed) return@setOnClickListener
                itemView.context.startActivity(
                    android.content.Intent.createChooser(
                        android.content.Intent(android.content.Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                reel.caption + "\nMFAH Reel ID: " + reel.id,
                            ),
                        "Share Reel",
                    ),
                )
            }
            // Toggles between muted and full volume only on an owned player; returning true
            // consumes the long press, so the click handler does not also toggle playback.
            playerView.setOnLongClickListener {
                val activePlayer = ownedPlayer()
                if (activePlayer != null) {
                    activePlayer.volume = if (activePlayer.volume > 0f) 0f else 1f
                }
                true
            }
            // The sound fields win when non-empty; otherwise the song fields are shown.
            songTitle.text = reel.soundTitle.ifEmpty { reel.songTitle }
            artistName.text = reel.soundArtist.ifEmpty { reel.artistName }

            likeCount.text = formatCount(reel.likesCount)
            commentCount.text = formatCount(reel.commentsCount)
            verifiedBadge.visibility =
                if (reel.isArtistVerified) View.VISIBLE else View.GONE

            btnLike.setImageResource(
                if (reel.isLiked) {
                    R.drawable.ic_heart_filled
                } else {
                    R.drawable.ic_heart
                },
            )

            btnSave.setImageResource(
                if (reel.isSaved) {
                    R.drawable.ic_bookmark_filled
                } else {
                    R.drawable.ic_bookmark
                },
            )

            btnFollow.text =
                if (reel.isFollowingCreator) {
                    "Following"
                } else {
                    "Follow"
                }

            // Each load is requested on every bind, so a reused holder's images are replaced with
            // the new reel's.
            Glide.with(itemView.context)
                .load(reel.creatorPhotoUrl)
                .circleCrop()
                .into(creatorAvatar)

            Glide.with(itemView.context)
                .load(reel.thumbnailUrl.ifEmpty { reel.albumArtworkUrl })
                .into(albumArtworkMini)

            btnNextReel.setOnClickListener {
                onNextReel()
            }

            btnMore.setOnClickListener {
                onMoreOptions(reel)
            }

            btnLike.setOnClickListener {
                onLikeClicked(reel)
            }

            btnFollow.setOnClickListener {
                onFollowClicked(reel)
            }

            creatorAvatar.setOnClickListener {
                openPromotedContentOrProfile(reel)
            }

            creatorName.setOnClickListener {
                openPromotedContentOrProfile(reel)
            }

            // Opens promoted content only when both its type and id are non-blank; otherwise it
            // shows a hint toast.
            albumArtworkMini.setOnClickListener {
                if (reel.promotedContentType.isNotBlank() && reel.promotedContentId.isNotBlank()) {
                    openPromotedContentOrProfile(reel)
                    return@setOnClickListener
                }
                Toast.makeText(
                    itemView.context,
                    "Open Media to add the original song to a playlist",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
        /**
         * Matching ignores case and surrounding spaces; any other type, including a blank one,
         * opens the creator profile.
         */
        private fun openPromotedContentOrProfile(reel: Reel) {
            when (reel.promotedContentType.trim().uppercase()) {
                "FILM" -> openFilm(reel)
                "SITCOM" -> openSeries(reel)
                else -> openCreatorProfile(reel)
            }
        }

        /**
         * The id must parse as a positive Int; anything else is logged and shown as unavailable.
         */
        private fun openSeries(reel: Reel) {
            val seriesId = reel.promotedContentId.trim().toIntOrNull()
            if (seriesId == null || seriesId <= 0) {
                Log.e(TAG, "series_open_failed reel=${reel.id} promotedId=${reel.promotedContentId}")
                Toast.makeText(itemView.context, "Series information is unavailable.", Toast.LENGTH_SHORT).show()
                return
            }
            val intent = Intent(itemView.context, SeriesDetailActivity::class.java)
            intent.putExtra("SERIES_ID", seriesId)
            intent.putExtra("SERIES_TYPE", "series")
            itemView.context.startActivity(intent)
        }

        /**
         * The id must be a positive Int that matches a film in FilmFixtures with a non-blank video
         * URL; each failed check logs its own reason and stops with a toast.
         */
        private fun openFilm(reel: Reel) {
            val filmId = reel.promotedContentId.trim().toIntOrNull()
            if (filmId == null || filmId <= 0) {
                Log.e(TAG, "film_open_failed reel=${reel.id} reason=invalid_promoted_id promotedId=${reel.promotedContentId}")
                Toast.makeText(itemView.context, "Movie information is unavailable.", Toast.LENGTH_SHORT).show()
                return
            }

            val film = FilmFixtures.filmFixtures.firstOrNull { it.id == filmId }
            if (film == null) {
                Log.e(TAG, "film_open_failed reel=${reel.id} reason=film_not_found filmId=$filmId")
                Toast.makeText(itemView.context, "Movie information is unavailable.", Toast.LENGTH_SHORT).show()
                return
            }

            val videoUrl = film.videoUrl.trim()
            if (videoUrl.isBlank()) {
                Log.e(TAG, "film_open_failed filmId=${film.id} reason=no_video_source")
                Toast.makeText(itemView.context, "This movie does not currently have a playable source.", Toast.LENGTH_LONG).show()
                return
            }

            val intent = Intent(itemView.context, VideoPortalActivity::class.java)
            intent.putExtra("VIDEO_URL", videoUrl)
            intent.putExtra("VIDEO_TITLE", film.title)
            intent.putExtra("VIDEO_ARTIST", film.creatorName)
            intent.putExtra("VIDEO_POSTER", film.posterUrl)
            intent.putExtra("FILM_ID", film.id)
            Log.d(TAG, "film_open reel=${reel.id} filmId=${film.id}")
            itemView.context.startActivity(intent)
        }

        private fun openCreatorProfile(reel: Reel) {
            val intent =
                Intent(itemView.context, ProfileActivity::class.java)

            intent.putExtra(
                ProfileActivity.EXTRA_CREATOR_UID,
                reel.creatorId,
            )

            itemView.context.startActivity(intent)
        }

        /**
         * For 1500 this gives "1.5k" and for 999 it gives "999"; the format uses the default
         * locale, so the decimal separator can differ.
         */
        private fun formatCount(count: Long): String {
            return if (count >= 1000) {
                String.format("%.1fk", count / 1000.0)
            } else {
                count.toString()
            }
        }
    }

    /**
     * Log tag shared by the adapter and its holders.
     */
    private companion object { const val TAG = "MFAH_REELS_VIEW" }
}
