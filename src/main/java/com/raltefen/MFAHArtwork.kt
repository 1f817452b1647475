package com.raltefen

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import android.graphics.drawable.Drawable

/** Artwork links of catalogue items: the usable candidates in order of preference, and loading them with fallbacks. */
object MFAHArtwork {
    fun url(value: String?): String? = value?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") }

    fun media(media: MfaMedia?): String? = mediaCandidates(media).firstOrNull()

    private fun mediaCandidates(media: MfaMedia?) = listOfNotNull(media?.large, media?.cover, media?.medium, media?.thumbnail).mapNotNull(::url)

    fun albumCandidates(album: MfaAlbum): List<String> =
        (listOfNotNull(album.albumImage, album.albumPosterUrl, album.albumPoster).mapNotNull(::url) + mediaCandidates(album.media)).distinct()

    fun album(album: MfaAlbum): String? = albumCandidates(album).firstOrNull()

    fun artistCandidates(artist: MfaArtist): List<String> = (listOfNotNull(url(artist.profileImage)) + mediaCandidates(artist.media)).distinct()

    fun artist(artist: MfaArtist): String? = artistCandidates(artist).firstOrNull()

    fun trackCandidates(track: MfaTrack): List<String> = (mediaCandidates(track.media) + listOfNotNull(url(track.albumImage))).distinct()

    fun track(track: MfaTrack): String? = trackCandidates(track).firstOrNull()

    /** Loads the first candidate; each failure falls back to the next, and the last to the logo. */
    fun loadInto(view: ImageView, candidates: List<String>) {
        if (candidates.isEmpty()) return view.setImageResource(R.drawable.mfah_logo)
        fun request(index: Int): RequestBuilder<Drawable> = Glide.with(view).load(candidates[index]).let {
            if (index + 1 < candidates.size) it.error(request(index + 1)) else it.error(R.drawable.mfah_logo)
        }
        request(0).placeholder(R.drawable.mfah_logo).into(view)
    }
}
