/*
 * The result of source selection: either a chosen source with optional diagnostic notes, or a
 * playback failure.
 */
package com.raltefen.mediafabric

sealed class MfahSelectionResult {
  data class Selected(
    val source: MfahPlaybackSource,
    val diagnostics: List<String> = emptyList(),
  ) : MfahSelectionResult()

  data class Failure(
    val error: MfahPlaybackFailure,
  ) : MfahSelectionResult()
}
