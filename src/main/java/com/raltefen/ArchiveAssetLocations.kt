package com.raltefen

object ArchiveAssetLocations {
    private val locations = mapOf(
        "Beverly_Hillbillies_Ep01_The_Clampetts_Strike_Oil" to "https://dn801200.us.archive.org/0/items/",
        "s-07-e-07-08-just-thinking-about-it_202508" to "https://dn600307.us.archive.org/0/items/"
    )

    /**
     * Rewrites an Archive.org download URL for a known item identifier to its storage host.
     * Any other input is returned unchanged.
     */
    fun currentLocation(source: String): String {
        val downloadPrefix = "https://archive.org/download/"
        // Only Archive.org download URLs are rewritten; anything else passes through.
        if (!source.startsWith(downloadPrefix)) return source
        val downloadPath = source.removePrefix(downloadPrefix)
        val itemIdentifier = downloadPath.substringBefore('/')
        val dynamicHost = locations[itemIdentifier] ?: return source
        // The host already ends in "/", so "<id>/file.mp4" becomes host + "<id>/file.mp4".
        return "$dynamicHost$downloadPath"
    }
}
