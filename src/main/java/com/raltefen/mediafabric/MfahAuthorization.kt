/*
 * Describes how a source is authorized: its kind, optional expiry and request headers.
 */
package com.raltefen.mediafabric

data class MfahAuthorization(
    val type: String,
    val expiresAt: Long? = null,
    val headers: Map<String, String> = emptyMap(),
)
