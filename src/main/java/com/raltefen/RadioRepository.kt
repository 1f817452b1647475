/*
 * Holds a fixed, in-memory catalogue of radio stations and category names, which callers read
 * through getStations and getCategories. Each stream URL is a base read from a JVM system
 * property, whose key is the host name, plus a path; if the property is unset, the literal default
 * base is used. Both lists are built once, when the object first initializes, so properties set
 * after that are ignored.
 */
package com.raltefen

object RadioRepository {

    /**
     * JvmName renames the generated getter to stationList, because its default JVM name,
     * getStations, would clash with the explicit getStations() below. Station 1 and all five
     * L-prefixed stations resolve to the same stream: with no s8.voscast.com property set, each
     * yields the default base followed by /stream.
     */
    @get:JvmName("stationList")
    val stations = listOf(
        // 1. Featured MFAH Flagship
        RadioStation(
            id = "1",
            name = "MFAH Flagship Radio",
            subtitle = "Main MFAH live network station",
            streamUrl = System.getProperty("s8.voscast.com", "https://s8.voscast.com:9857") + "/stream",
            category = "Featured MFAH Stations",
            artworkUrl = "https://i.ibb.co/XzYv2pP/mfah-flagship.png"
        ),

        // 2. Live Radio
        RadioStation(
            id = "2",
            name = "MFAH Hip-Hop Live",
            subtitle = "24/7 Hip-Hop rotation",
            streamUrl = System.getProperty("playerservices.streamtheworld.com", "https://playerservices.streamtheworld.com") + "/api/livestream-redirect/KUBE_FM.mp3",
            category = "Live Radio",
            artworkUrl = "https://i.ibb.co/7N8pY8w/mfah-hiphop.png"
        ),
        RadioStation(
            id = "3",
            name = "MFAH Global Sounds",
            subtitle = "International Afrobeats station",
            streamUrl = System.getProperty("stream.zeno.fm", "https://stream.zeno.fm") + "/0r0xa792kwzuv",
            category = "Live Radio",
            artworkUrl = "https://i.ibb.co/vX1Z3S3/mfah-global.png"
        ),
        RadioStation(
            id = "4",
            name = "MFAH R&B Live",
            subtitle = "Smooth R&B and soul",
            streamUrl = System.getProperty("playerservices.streamtheworld.com", "https://playerservices.streamtheworld.com") + "/api/livestream-redirect/WMXJFM.mp3",
            category = "Live Radio",
            artworkUrl = "https://i.ibb.co/Qf9Z2yL/mfah-rb.png"
        ),

        // 3. Featured MFAH Stations
        RadioStation(
            id = "5",
            name = "MFAH News & Culture",
            subtitle = "Faith and inspiration radio",
            streamUrl = System.getProperty("playerservices.streamtheworld.com", "https://playerservices.streamtheworld.com") + "/api/livestream-redirect/WPPZFM.mp3",
            category = "Featured MFAH Stations",
            artworkUrl = "https://i.ibb.co/3pZ0xY4/mfah-news.png"
        ),

        // 4. Themed stations, all on the main stream
        RadioStation("L1", "Eternal Love", "Pure MFAH Love Songs", System.getProperty("s8.voscast.com", "https://s8.voscast.com:9857") + "/stream", "Love Songs", "https://i.ibb.co/XzYv2pP/love.png"),
        RadioStation("L2", "The Bond", "Relational & Family Music", System.getProperty("s8.voscast.com", "https://s8.voscast.com:9857") + "/stream", "Relational Songs", "https://i.ibb.co/7N8pY8w/relation.png"),
        RadioStation("L3", "Voice of the People", "Revolutionary Sounds", System.getProperty("s8.voscast.com", "https://s8.voscast.com:9857") + "/stream", "Revolutionary", "https://i.ibb.co/vX1Z3S3/rev.png"),
        RadioStation("L4", "Soul Deep", "Emotional & Healing Tracks", System.getProperty("s8.voscast.com", "https://s8.voscast.com:9857") + "/stream", "Emotional Songs", "https://i.ibb.co/Qf9Z2yL/emo.png"),
        RadioStation("L5", "Living Well", "Health & Wellness Audio", System.getProperty("s8.voscast.com", "https://s8.voscast.com:9857") + "/stream", "Health", "https://i.ibb.co/3pZ0xY4/health.png")
    )

    /**
     * Uses the same getter renaming as stations. This list is not derived from stations and its
     * order is independent of theirs: no station's category is Artist Highlights or Trending
     * Rotation.
     */
    @get:JvmName("categoryList")
    val categories = listOf(
        "Love Songs",
        "Relational Songs",
        "Revolutionary",
        "Emotional Songs",
        "Health",
        "Featured MFAH Stations",
        "Live Radio",
        "Artist Highlights",
        "Trending Rotation"
    )

    /**
     * Returns the same shared list instance on every call; it is read-only through the List
     * interface.
     */
    fun getStations(): List<RadioStation> = stations

    /**
     * Returns the same shared category list on every call.
     */
    fun getCategories(): List<String> = categories
}
