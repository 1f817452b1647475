/*
 * Downloads a TV network guide as JSON on a background thread and turns it into MFAHTVChannel and
 * MFAHTVProgram lists. A call to fetch queues work on a single worker, which reads the response,
 * checks the schema version, builds channels first and then keeps only programs whose channelId
 * matches one of those channels. Any failure along the way makes the callback receive null, and
 * the callback runs on the worker thread.
 */
package com.raltefen

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object MFAHTVAwsSchedule {
    /**
     * The getter reads the system property again on each access, so a changed property takes
     * effect on the next fetch.
     */
    private val ENDPOINT get() = System.getProperty("admin.tvguide-backend.example", "https://admin.tvguide-backend.example") + "/api/user/v2/tv/network-guide"
    /**
     * One worker thread runs queued fetches one at a time, in the order they were submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()

    data class Result(val channels: List<MFAHTVChannel>, val programs: List<MFAHTVProgram>)

    /**
     * Each call invokes the callback once with null if the request, the status check, JSON parsing
     * or the version check throws.
     */
    fun fetch(callback: (Result?) -> Unit) {
        executor.execute {
            val result = runCatching {
                val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 8_000
                    connection.readTimeout = 8_000
                    connection.setRequestProperty("Accept", "application/json")
                    // Throwing here is caught by runCatching, so a non-200 status reaches the
                    // callback as null.
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("AWS schedule HTTP ${connection.responseCode}")
                    }
                    val text = connection.inputStream.bufferedReader().use { it.readText() }
                    val root = JSONObject(text)
                    // optInt yields 0 for a missing field, so an absent schemaVersion fails this
                    // require just like any version other than 1.
                    require(root.optInt("schemaVersion") == 1)

                    val channels = buildList {
                        val array = root.optJSONArray("channels")
                        // A missing array gives a length of 0, which produces an empty list rather
                        // than a failure.
                        for (i in 0 until (array?.length() ?: 0)) {
                            val item = array?.optJSONObject(i) ?: continue
                            val id = item.optString("id").trim()
                            val name = item.optString("name").trim()
                            // Entries with a blank id or name are skipped, while duplicate ids are
                            // kept.
                            if (id.isBlank() || name.isBlank()) continue
                            add(
                                MFAHTVChannel(
                                    id = id,
                                    name = name,
                                    callSign = "",
                                    virtualChannel = item.optString("number"),
                                    market = "",
                                    network = "MFAH TV",
                                    national = false,
                                    logoUrl = null,
                                    verifiedStreamUrl = null,
                                    officialWatchUrl = null,
                                    officialLinkLabel = "SCHEDULE ONLY",
                                    category = "Entertainment",
                                    guideVerified = true
                                )
                            )
                        }
                    }
                    // Programs that point at a skipped channel are dropped too, for example every
                    // program of a channel whose name was blank.
                    val channelIds = channels.map { it.id }.toSet()
                    val programs = buildList {
                        val array = root.optJSONArray("programs")
                        for (i in 0 until (array?.length() ?: 0)) {
                            val item = array?.optJSONObject(i) ?: continue
                            val channelId = item.optString("channelId")
                            val title = item.optString("title").trim()
                            // A missing time reads as 0 and fails the starts check, and
                            // starts=1000 with ends=1000 is rejected because ends must be strictly
                            // greater.
                            val starts = item.optLong("startsAtUtcMillis")
                            val ends = item.optLong("endsAtUtcMillis")
                            // Only published programs on a known channel with a valid time range are kept
                            if (channelId !in channelIds || title.isBlank() || starts <= 0L || ends <= starts || !item.optBoolean("published", false)) {
                                continue
                            }
                            add(
                                MFAHTVProgram(
                                    channelId,
                                    title,
                                    starts,
                                    ends,
                                    item.optString("description"),
                                    item.optString("rating"),
                                    item.optBoolean("captions", false)
                                )
                            )
                        }
                    }
                    Result(channels, programs)
                } finally {
                    // The disconnect in finally runs on both success and failure, before the
                    // callback fires.
                    connection.disconnect()
                }
            }.getOrNull()
            callback(result)
        }
    }
}
