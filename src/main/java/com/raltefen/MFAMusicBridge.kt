package com.raltefen

import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Blocking calls to the catalogue server's music commands (discovery, stations, genre/mood pickers, playlist songs). */
object MFAMusicBridge {
    private val base get() = System.getProperty("admin.catalog.example", "https://admin.catalog.example") + "/api/user/v2"

    /** Posts [params] as a form to the command's route and returns the raw JSON text. */
    fun bundle(command: String, params: Map<String, String>): String {
        val connection = URL("$base/$command").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            val form = params.entries.joinToString("&") { "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value, "UTF-8")}" }
            connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("CATALOG_HTTP_${connection.responseCode} ($command)")
            return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            connection.disconnect()
        }
    }

    fun discovery(): List<MfaDashboardData> =
        CatalogRepository().decodeSections(JsonParser.parseString(bundle("discovery", emptyMap())).asJsonObject)
}
