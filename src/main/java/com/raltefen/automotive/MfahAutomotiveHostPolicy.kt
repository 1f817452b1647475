/*
 * Lists the browse ids treated as driver-safe and fixes video and games as never allowed on the
 * driver surface.
 */
package com.raltefen.automotive

object MfahAutomotiveHostPolicy {
    const val ROOT_ID: String = "mfah:auto:root"

    val driverSafeRootIds: Set<String> = setOf(
        "mfah:auto:home",
        "mfah:auto:radio",
        "mfah:auto:music",
        "mfah:auto:podcasts",
        "mfah:auto:library",
        "mfah:auto:search"
    )

    /**
     * Comparison is exact, so an id such as mfah:auto:station:x is not driver-safe.
     */
    fun isDriverSafeBrowseId(mediaId: String): Boolean {
        return mediaId == ROOT_ID || mediaId in driverSafeRootIds
    }

    fun allowsVideoOnDriverSurface(): Boolean = false

    fun allowsGamesOnDriverSurface(): Boolean = false
}
