/*
 * Pairs an asset id with its chosen playback source; headers default to that source's headers, and
 * diagnostics default to an empty list.
 */
package com.raltefen.mediafabric

data class MfahResolvedSource(
  val assetId: String,
  val source: MfahPlaybackSource,
  val headers: Map<String, String> = source.headers,
  val diagnostics: List<String> = emptyList(),
)
