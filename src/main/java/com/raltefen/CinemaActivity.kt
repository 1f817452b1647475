package com.raltefen

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.raltefen.fixtures.FilmFixtures
import kotlinx.coroutines.launch

/**
 * The cinema: films (FILTER MOVIES or none) with a WATCH MOVIE button each, or series (FILTER SITCOMS / MICRODRAMAS)
 * opening SeriesDetailActivity; the original fixtures plus the published creator catalogue. FILM_ID shows one film,
 * SEARCH_QUERY narrows by title.
 */
class CinemaActivity : AppCompatActivity() {
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32); setBackgroundColor(Color.BLACK) }
        setContentView(ScrollView(this).apply { addView(list) })
        render()
        // Published creator films and series join the list once they are loaded.
        lifecycleScope.launch { runCatching { PublishedCreatorCatalog.refresh() }.onSuccess { render() } }
    }

    private fun render() {
        val filter = intent.getStringExtra("FILTER").orEmpty().uppercase()
        val query = intent.getStringExtra("SEARCH_QUERY").orEmpty().trim()
        val filmId = intent.getIntExtra("FILM_ID", -1)
        list.removeAllViews()
        text(if (filter.isBlank()) "MFAH CINEMA" else "MFAH CINEMA · $filter", 24f, Color.WHITE)
        if (filter == "SITCOMS" || filter == "MICRODRAMAS") {
            val type = filter.removeSuffix("S")
            val shows = (CreatorFixtures.sitcomFixtures + PublishedCreatorCatalog.series)
                .filter { it.type.equals(type, true) && it.title.contains(query, true) }
            if (shows.isEmpty()) text("Nothing to show yet.", 16f, Color.LTGRAY)
            shows.forEach { show ->
                text(show.title, 20f, Color.WHITE)
                text(listOf(show.year, show.genre, show.contentRating).filter { it.isNotBlank() }.joinToString(" · "), 14f, Color.LTGRAY)
                button("VIEW SERIES") { startActivity(Intent(this, SeriesDetailActivity::class.java).putExtra("SERIES_ID", show.id)) }
            }
            return
        }
        val films = (FilmFixtures.filmFixtures + PublishedCreatorCatalog.films)
            .filter { (filmId <= 0 || it.id == filmId) && it.title.contains(query, true) }
        if (films.isEmpty()) text("Nothing to show yet.", 16f, Color.LTGRAY)
        films.forEach { film ->
            text(film.title, 20f, Color.WHITE)
            text(listOfNotNull(film.duration, film.genre, film.contentRating).filter { it.isNotBlank() }.joinToString(" · "), 14f, Color.LTGRAY)
            text(film.description.orEmpty(), 14f, Color.LTGRAY)
            button("WATCH MOVIE") { watch(film) }
        }
    }

    private fun watch(film: CreatorFilm) {
        try {
            require(film.moderationStatus == MfahModerationStatus.APPROVED && film.streamAllowed) { "ACCESS_DENIED: film is not approved for streaming" }
            val item = MediaItem.Builder().setMediaId("film:${film.id}").setUri(MFAHVideoSourceResolver.resolve(film))
                .setMediaMetadata(MediaMetadata.Builder().setTitle(film.title).setArtist(film.creatorName)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MOVIE)
                    .setArtworkUri(film.posterUrl.takeIf { it.isNotBlank() }?.let(Uri::parse)).build())
                .build()
            CatalogPlaybackActivity.openItems(this, listOf(item))
        } catch (error: IllegalArgumentException) {
            Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun text(value: String, size: Float, color: Int) {
        if (value.isNotBlank()) list.addView(TextView(this).apply { text = value; textSize = size; setTextColor(color); setPadding(0, 8, 0, 8) })
    }

    private fun button(label: String, action: () -> Unit) {
        list.addView(Button(this).apply { text = label; setOnClickListener { action() } })
    }
}
