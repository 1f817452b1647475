/*
 * Builds a TV guide catalog from two bundled JSON assets, a channel file and a guide file, each
 * read for its "channels" and "programs" arrays. channels merges both files by id: the channel
 * file sets most fields, and the guide file fills blanks, adds guide-only channels, can override
 * category and can set the guide-verified flag. programs calls channels first and drops any
 * program whose channel id is not in that set, then merges repeated entries. markets and matches
 * work on lists already loaded, for filters and text search. A missing or unparsable asset simply
 * contributes nothing.
 */
package com.raltefen

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object MFAHTVChannelCatalog {
    private const val CHANNEL_ASSET = "mfah_tv_channels.json"
    private const val GUIDE_ASSET = "mfah_tv_guide.json"
    const val EXTRA_CHANNEL_ID = "MFAH_TV_GUIDE_CHANNEL_ID"
    const val EXTRA_QUERY = "MFAH_TV_GUIDE_QUERY"
    const val EXTRA_MARKET = "MFAH_TV_GUIDE_MARKET"

    /**
     * Any failure opening or parsing the asset is swallowed and gives null, which safeChannels
     * turns into an empty list.
     */
    private fun readObject(context: Context, asset: String): JSONObject? = runCatching {
        context.assets.open(asset).bufferedReader().use { JSONObject(it.readText()) }
    }.getOrNull()

    private fun JSONObject?.safeChannels(key: String): List<JSONObject> {
        val array = this?.optJSONArray(key) ?: return emptyList()
        // Array elements that are not objects are skipped instead of failing the whole read.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    // The stream is only offered when it is https and every playback check is confirmed.
    private fun JSONObject.streamAllowed(): String? {
        // The URL is trimmed before the https check, and each flag defaults to false, so a missing
        // key blocks the stream.
        val up = optString("streamUrl").trim()
        return up.takeIf {
            it.startsWith("https://") && optBoolean("streamVerified", false) &&
                optBoolean("fullBroadcastVerified", false) && optBoolean("distributionAuthorized", false) &&
                optBoolean("samsungPlaybackPassed", false)
        }
    }

    fun channels(context: Context): List<MFAHTVChannel> {
        val merged = linkedMapOf<String, MFAHTVChannel>()
        readObject(context, CHANNEL_ASSET).safeChannels("channels").forEach { raw ->
            val id = raw.optString("id").trim()
            // Name falls back to the call sign; an entry with neither, or with no id, is dropped
            // on the next line.
            val name = raw.optString("name").trim().ifBlank { raw.optString("callSign").trim() }
            if (id.isBlank() || name.isBlank()) return@forEach
            val official = raw.optString("officialWatchUrl").trim().takeIf { it.startsWith("https://") }
            val streamUrl = raw.streamAllowed()
            val market = raw.optString("market").trim()
            // A repeated id in this file replaces the earlier entry, but the LinkedHashMap keeps
            // the first insertion position. A blank category becomes "Local" when a market is set,
            // otherwise "Other".
            merged[id] = MFAHTVChannel(
                id = id,
                name = name,
                callSign = raw.optString("callSign").trim(),
                virtualChannel = raw.optString("virtualChannel").trim().ifBlank { raw.optString("number").trim() },
                market = market,
                network = raw.optString("network").trim(),
                national = raw.optBoolean("national", false),
                logoUrl = raw.optString("logoUrl").trim().takeIf { it.startsWith("https://") },
                verifiedStreamUrl = streamUrl,
                officialWatchUrl = official,
                officialLinkLabel = raw.optString("officialLinkLabel", "OPEN OFFICIAL STATION PAGE"),
                category = raw.optString("category").trim().ifBlank { if (market.isBlank()) "Other" else "Local" },
                guideVerified = raw.optBoolean("guideVerified", false)
            )
        }
        readObject(context, GUIDE_ASSET).safeChannels("channels").forEach { raw ->
            val id = raw.optString("id").trim()
            val name = raw.optString("name").trim()
            if (id.isBlank() || name.isBlank()) return@forEach
            val existing = merged[id]
            if (existing == null) {
                val market = raw.optString("market").trim()
                // Guide-only channels get no logo, stream or official URL, take no call-sign
                // fallback for the name, and prefer "number" over "virtualChannel", the reverse of
                // the channel file.
                merged[id] = MFAHTVChannel(id, name, raw.optString("callSign").trim(), raw.optString("number").trim().ifBlank { raw.optString("virtualChannel").trim() }, market, raw.optString("network").trim(), raw.optBoolean("national", false), null, null, null, "OPEN OFFICIAL STATION PAGE", raw.optString("category").trim().ifBlank { if (market.isBlank()) "Other" else "Local" }, raw.optBoolean("guideVerified", false))
            } else {
                // Only blank virtualChannel, market and network are filled here; a non-blank guide
                // category replaces the existing one, and guideVerified is true if either file
                // sets it.
                merged[id] = existing.copy(virtualChannel = existing.virtualChannel.ifBlank { raw.optString("number").trim().ifBlank { raw.optString("virtualChannel").trim() } }, market = existing.market.ifBlank { raw.optString("market").trim() }, network = existing.network.ifBlank { raw.optString("network").trim() }, category = raw.optString("category").trim().ifBlank { existing.category }, guideVerified = existing.guideVerified || raw.optBoolean("guideVerified", false))
            }
        }
        return merged.values.toList()
    }

    fun programs(context: Context): List<MFAHTVProgram> {
        // Both assets are read and merged again on every call.
        val ids = channels(context).map { it.id }.toSet()
        val merged = linkedMapOf<String, MFAHTVProgram>()
        fun add(raw: JSONObject, iso: Boolean) {
            val id = raw.optString("channelId").trim()
            val title = raw.optString("title").trim()
            // The channel file stores epoch millis and the guide file ISO strings; a missing or
            // unparsable time becomes 0 and is rejected by the check below.
            val start = if (iso) parseIso(raw.optString("start")) else raw.optLong("startsAtUtcMillis", 0L)
            val end = if (iso) parseIso(raw.optString("end")) else raw.optLong("endsAtUtcMillis", 0L)
            if (id !in ids || title.isBlank() || start <= 0L || end <= start) return
            // NUL separators keep adjacent fields from running together in the key.
            val key = "$id\u0000$title\u0000$start\u0000$end"
            val item = MFAHTVProgram(id, title, start, end, raw.optString("description"), raw.optString("rating"), raw.optBoolean("captions", false))
            val old = merged[key]
            // For a duplicate, the newer item's non-blank description and rating win, the older
            // ones fill blanks, and captions is true if either has it.
            merged[key] = if (old == null) item else item.copy(description = item.description.ifBlank { old.description }, rating = item.rating.ifBlank { old.rating }, captions = item.captions || old.captions)
        }
        readObject(context, CHANNEL_ASSET).safeChannels("programs").forEach { add(it, false) }
        readObject(context, GUIDE_ASSET).safeChannels("programs").forEach { add(it, true) }
        // Sorted by start, then channel id; the sort is stable, so full ties keep insertion order.
        return merged.values.sortedWith(compareBy<MFAHTVProgram> { it.startsAtUtcMillis }.thenBy { it.channelId })
    }

    private fun parseIso(value: String): Long {
        // The pattern needs seconds and an offset such as Z or +02:00; anything else yields 0, and
        // non-lenient mode also rejects out-of-range fields like hour 25.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply { isLenient = false }
        return runCatching { format.parse(value)?.time ?: 0L }.getOrDefault(0L)
    }

    /**
     * distinct compares exactly, so markets differing only in case both remain.
     */
    fun markets(channels: List<MFAHTVChannel>): List<String> =
        channels.map { it.market.trim() }.filter { it.isNotBlank() }.distinct().sortedWith(String.CASE_INSENSITIVE_ORDER)

    fun matches(channel: MFAHTVChannel, text: String, programs: List<MFAHTVProgram>): Boolean {
        val needle = text.trim()
        // A blank query matches every channel.
        if (needle.isBlank()) return true
        val haystack = listOf(channel.name, channel.callSign, channel.virtualChannel, channel.market, channel.network, channel.category)
        // Falls back to a case-insensitive substring search of this channel's program titles and
        // descriptions.
        return haystack.any { it.contains(needle, ignoreCase = true) } || programs.any { it.channelId == channel.id && (it.title.contains(needle, ignoreCase = true) || it.description.contains(needle, ignoreCase = true)) }
    }
}
