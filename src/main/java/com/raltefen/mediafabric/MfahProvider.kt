/*
 * Fixed set of provider kinds that each adapter reports through its provider property.
 */
package com.raltefen.mediafabric

enum class MfahProvider {
    MFAH,
    INTERNET_ARCHIVE,
    GENERIC_HTTP,
    AUTHORIZED_PROVIDER,
    LIVE_PROVIDER,
    CDN,
    UNKNOWN
}
