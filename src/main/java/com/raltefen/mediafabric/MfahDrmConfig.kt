/*
 * Names a DRM scheme, with license URI and request headers optional and empty by default.
 */
package com.raltefen.mediafabric

data class MfahDrmConfig(
    val scheme: String,
    val licenseUri: String? = null,
    val requestHeaders: Map<String, String> = emptyMap(),
)
