/*
 * Accepts batches of playback events; submit suspends, so it must be called from a coroutine.
 */
package com.raltefen.mediafabric

interface MfahTelemetrySink {
  suspend fun submit(events: List<MfahPlaybackEvent>)
}
