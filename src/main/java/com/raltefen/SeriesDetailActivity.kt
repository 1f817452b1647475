package com.raltefen

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.raltefen.databinding.ActivitySeriesDetailBinding
import com.raltefen.databinding.ItemEpisodeBinding

/**
 * One series' episodes (extra SERIES_ID, optionally SEASON_ID), as rows "S{season} E{episode}: {title}". A row
 * opens the shared player on that season's playable episodes as `episode:{series}:{episode id}`.
 */
class SeriesDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivitySeriesDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }
        val seriesId = intent.getIntExtra("SERIES_ID", -1)
        val seasonId = intent.getIntExtra("SEASON_ID", -1)
        val series = (CreatorFixtures.sitcomFixtures + PublishedCreatorCatalog.series).firstOrNull { it.id == seriesId }
        if (series == null) {
            binding.tvSeriesTitle.text = "Series unavailable"
            return
        }
        binding.tvSeriesTitle.text = series.title
        binding.tvSeriesDescription.text = series.description
        if (series.posterUrl.isNotBlank()) Glide.with(this).load(series.posterUrl).placeholder(R.drawable.mfah_logo).into(binding.ivSeriesPoster)
        val seasons = series.seasons.filter { seasonId <= 0 || it.id == seasonId }
        val rows = seasons.flatMap { season -> season.episodes.map { season to it } }
        binding.rvEpisodes.layoutManager = LinearLayoutManager(this)
        binding.rvEpisodes.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = rows.size
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(ItemEpisodeBinding.inflate(LayoutInflater.from(parent.context), parent, false).root) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val (season, episode) = rows[position]
                val row = ItemEpisodeBinding.bind(holder.itemView)
                row.tvEpisodeTitle.text = "S${season.seasonNumber} E${episode.episodeNumber}: ${episode.title}"
                row.tvEpisodeDuration.text = episode.duration.ifBlank { if (episode.videoUrl.isBlank()) "No source" else "" }
                row.root.setOnClickListener { play(series, season, episode) }
            }
        }
    }

    private fun play(series: CreatorSeries, season: CreatorSeason, episode: CreatorEpisode) {
        try {
            MFAHVideoSourceResolver.resolve(episode)
            require(episode.cleared()) { "ACCESS_DENIED: episode is not approved for streaming" }
            val queue = season.episodes.filter { it.videoUrl.isNotBlank() && it.cleared() }
            val items = queue.map {
                MediaItem.Builder().setMediaId("episode:${series.id}:${it.id}").setUri(it.videoUrl)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle("S${season.seasonNumber} E${it.episodeNumber}: ${it.title}")
                        .setArtist(series.title).setMediaType(MediaMetadata.MEDIA_TYPE_TV_SHOW)
                        .setArtworkUri(it.thumbnailUrl.ifBlank { series.posterUrl }.takeIf { art -> art.isNotBlank() }?.let(Uri::parse)).build())
                    .build()
            }
            CatalogPlaybackActivity.openItems(this, items, queue.indexOf(episode))
        } catch (error: IllegalArgumentException) {
            Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun CreatorEpisode.cleared() = moderationStatus == MfahModerationStatus.APPROVED && streamAllowed
}
