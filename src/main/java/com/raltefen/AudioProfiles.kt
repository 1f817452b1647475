/*
 * Keeps a process-wide equalizer profile choice and applies it to an Equalizer on a playback
 * session. The index sits in a StateFlow and is persisted in the mfah_audio preferences. attach
 * reloads it and replaces any earlier Equalizer, while select stores a new choice and reapplies
 * it.
 */
package com.raltefen

import android.content.Context
import android.media.audiofx.Equalizer
import kotlinx.coroutines.flow.MutableStateFlow

object AudioProfiles {
    val names = arrayOf("ORIGINAL / MASTER (no EQ)", "STUDIO", "CINEMA", "HEADPHONES")
    val selected = MutableStateFlow(0)
    private var eq: Equalizer? = null

    var status = "Original source; output capability unverified"
        private set

    fun select(context: Context, index: Int) {
        selected.value = index.coerceIn(names.indices)
        context.getSharedPreferences("mfah_audio", Context.MODE_PRIVATE).edit().putInt("profile", selected.value).apply()
        apply()
    }

    fun attach(context: Context, sessionId: Int) {
        eq?.release()
        eq = null
        selected.value = context.getSharedPreferences("mfah_audio", Context.MODE_PRIVATE).getInt("profile", 0)
        try {
            // A session id of 0 or less creates no Equalizer, which makes apply a no-op.
            if (sessionId > 0) eq = Equalizer(0, sessionId)
            apply()
        } catch (_: Exception) {
            status = "EQ unavailable on this output; original playback retained"
        }
    }

    private fun apply() {
        val active = eq ?: return
        try {
            active.enabled = selected.value != 0
            for (band in 0 until active.numberOfBands.toInt()) {
                // getCenterFreq returns milliHertz, so 60000 becomes 60 Hz, which profile 2 cuts
                // by 300 millibels.
                val frequency = active.getCenterFreq(band.toShort()) / 1000
                val millibels = when (selected.value) {
                    1 -> if (frequency in 150..8000) 0 else -100
                    2 -> when { frequency < 250 -> -300; frequency > 5000 -> -200; else -> 0 }
                    3 -> if (frequency in 120..6000) 0 else -200
                    else -> 0
                }
                active.setBandLevel(band.toShort(), millibels.coerceIn(active.bandLevelRange[0].toInt(), active.bandLevelRange[1].toInt()).toShort())
            }
            status = names[selected.value] + "; no surround conversion"
        } catch (_: Exception) {
            status = "Profile unavailable on this output"
        }
    }

    fun release() { eq?.release(); eq = null }
}
