package com.raltefen

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The creator's own shows: My Shows, the show form and the episode manager. Show and episode
 * actions run through the Run*.kt helpers; the repository enforces owner, price and subscriber
 * rules and its messages are shown as errors.
 */
class PodcastCreatorActivity : AppCompatActivity() {
    val repository = PodcastRepository()
    private lateinit var container: LinearLayout
    // The load of the page on screen; a new page cancels it so late results never land elsewhere.
    private var pageJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(40), dp(20), dp(40)) }
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.parseColor("#050505")); addView(container) })
        showMyShows()
    }

    fun showMyShows() {
        page("MY SHOWS")
        button("NEW SHOW") { showPodcastForm(null) }
        pageJob = lifecycleScope.launch {
            val shows = repository.getMyPodcasts()
            if (shows.isEmpty()) label("No shows yet.")
            shows.forEach { show ->
                label("${show.title} · ${show.status}", bold = true)
                button("EDIT") { showPodcastForm(show) }
                button("EPISODES") { showEpisodeManager(show) }
                if (show.status == PodcastRepository.STATUS_PUBLISHED) button("UNPUBLISH") { act { runUnpublish(show) } }
                else button("PUBLISH") { act { runPublish(show) } }
                button("DELETE") {
                    AlertDialog.Builder(this@PodcastCreatorActivity).setTitle("Delete ${show.title}?")
                        .setNegativeButton("CANCEL", null)
                        .setPositiveButton("DELETE") { _, _ -> act { runPermanentDelete(show) } }.show()
                }
            }
        }
    }

    private fun showPodcastForm(existing: Podcast?) {
        page(if (existing == null) "NEW SHOW" else "EDIT SHOW")
        val title = field("Title", existing?.title)
        val host = field("Host", existing?.host)
        val description = field("Description", existing?.description)
        val industry = field("Industry", existing?.industry ?: "Other")
        val access = field("Access: FREE, PAID or HYBRID", existing?.accessType ?: PodcastRepository.ACCESS_FREE)
        val price = field("Subscription price (cents)", existing?.subscriptionPriceCents?.toString())
        button("SAVE") {
            val podcast = (existing ?: Podcast()).copy(
                title = title.text.toString().trim(), host = host.text.toString().trim(),
                description = description.text.toString().trim(), industry = industry.text.toString().trim(),
                accessType = access.text.toString().trim().uppercase(),
                subscriptionPriceCents = price.text.toString().trim().toLongOrNull() ?: 0L
            )
            act { runSavePodcast(existing, podcast) }
        }
        button("CANCEL") { showMyShows() }
    }

    fun showEpisodeManager(podcast: Podcast) {
        page("EPISODES · ${podcast.title}")
        button("ADD EPISODE") { showEpisodeForm(podcast, null) }
        podcast.episodes.forEach { episode ->
            label("${episode.title} · ${episode.mediaType} · ${episode.accessType} · ${if (episode.isPublished) "PUBLISHED" else "DRAFT"}", bold = true)
            button("EDIT") { showEpisodeForm(podcast, episode) }
            if (episode.isPublished) button("UNPUBLISH") { act { runUnpublishEpisode(podcast, episode) } }
            else button("PUBLISH") { act { runPublishEpisode(podcast, episode) } }
            button("DELETE") { act { runDeleteEpisode(podcast, episode) } }
        }
        button("MY SHOWS") { showMyShows() }
    }

    suspend fun refreshEpisodeManager(podcastId: String) {
        repository.getPodcast(podcastId)?.let { showEpisodeManager(it) } ?: showMyShows()
    }

    private fun showEpisodeForm(podcast: Podcast, existing: Episode?) {
        page(if (existing == null) "NEW EPISODE" else "EDIT EPISODE")
        val title = field("Title", existing?.title)
        val description = field("Description", existing?.description)
        val mediaUrl = field("Media URL", existing?.mediaUrl)
        val mediaType = field("Media: AUDIO or VIDEO", existing?.mediaType ?: "AUDIO")
        val access = field("Access: FREE or PAID", existing?.accessType ?: PodcastRepository.ACCESS_FREE)
        button("SAVE") {
            val episode = (existing ?: Episode()).copy(
                title = title.text.toString().trim(), description = description.text.toString().trim(),
                mediaUrl = mediaUrl.text.toString().trim(), mediaType = mediaType.text.toString().trim().uppercase(),
                accessType = access.text.toString().trim().uppercase()
            )
            act {
                try {
                    if (existing == null) repository.addEpisode(podcast.id, episode) else repository.updateEpisode(podcast.id, episode)
                    toast("Episode saved.")
                    refreshEpisodeManager(podcast.id)
                } catch (e: Exception) {
                    showError(e.message ?: "Unable to save episode.")
                }
            }
        }
        button("CANCEL") { showEpisodeManager(podcast) }
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun showError(message: String) {
        AlertDialog.Builder(this).setTitle("Podcast creator").setMessage(message).setPositiveButton("OK", null).show()
    }

    private fun act(block: suspend PodcastCreatorActivity.() -> Unit) {
        lifecycleScope.launch { block() }
    }

    private fun page(heading: String) {
        pageJob?.cancel()
        container.removeAllViews()
        container.addView(TextView(this).apply { text = heading; textSize = 28f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(16)) })
    }

    private fun label(value: String, bold: Boolean = false) {
        container.addView(TextView(this).apply { text = value; setTextColor(if (bold) Color.WHITE else Color.LTGRAY); if (bold) typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(12), 0, dp(4)) })
    }

    private fun field(hint: String, value: String?) = EditText(this).apply {
        this.hint = hint; setText(value.orEmpty()); setTextColor(Color.WHITE); setHintTextColor(Color.GRAY)
    }.also { container.addView(it) }

    private fun button(label: String, onClick: () -> Unit) {
        container.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })
    }

    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
