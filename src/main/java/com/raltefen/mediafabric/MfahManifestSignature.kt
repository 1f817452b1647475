/*
 * Groups a manifest signature's value with the algorithm and key ID it names.
 */
package com.raltefen.mediafabric

data class MfahManifestSignature(
    val algorithm: String,
    val keyId: String,
    val value: String,
)
